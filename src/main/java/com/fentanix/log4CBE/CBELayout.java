package com.fentanix.log4CBE;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.Transform;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * This class represents the layout object that tells Log4j how to format log messages.
 * This particular implementation is targeted to output in common base event format.
 */
public class CBELayout extends Layout
{
    //Initial capacity of the CBE string buffer
    private final int DEFAULT_SIZE=256;
  
    //Capacity above which the buffer is reallocated
    private final int UPPER_LIMIT=2048;
    
    //Severity Values
    private final int SEVERITY_UNKNOWN=0;
    private final int SEVERITY_INFORMATION=10;
    private final int SEVERITY_WARNING=30;
    private final int SEVERITY_CRITICAL=50;
    private final int SEVERITY_FATAL=60;
    
    //product name need to be set
    private String m_productName = "";

    //locale need to be set
    private String m_locale = "";

    //MDC keys containing key information
    private String m_MDCKeys  = "";

    //StringBuffer to store CBE events
    private StringBuffer m_CBEEvent=new StringBuffer(DEFAULT_SIZE);

    public void setProductName(String productName)
    {
	 m_productName=productName;
    }

    public void setLocale(String locale)
    {
	 m_locale=locale;
    }

    public void setMDCKeys(String MDCKeys)
    {
	 // Trimming here throws on a null argument; the value is tokenized on commas in format.
	 m_MDCKeys=MDCKeys.trim();
    }
    /**
    * returns the Productname property set.
    */
    public String getProductName()
    {	
	return m_productName;
    }
    /**
    * returns the locale string set.
    */
    public String getLocale()
    {
	return m_locale;
    }
    /**
    * returns the MDC keys set.
    */
    public String getMDCKeys()
    {
	return m_MDCKeys;
    }

    /**
     * There are no options to activate; the setters take effect right away.
     */
    public void activateOptions(){}

    /**
    * returns the type of stringbuffer output expected by the caller.
    */
    public String getContentType(){return "text/xml";}

     /**
    * Formats the logging event as a Common Base Event XML string.
    */
    public String format(LoggingEvent event)
    {
	//utilizing the CBE buffer part by part
	if (m_CBEEvent.capacity()>UPPER_LIMIT)
            m_CBEEvent= new StringBuffer(DEFAULT_SIZE);
	else
            m_CBEEvent.setLength(0);

        //setting the Message string
        String eventMessage=event.getRenderedMessage();
	if(eventMessage==null)
            eventMessage="";

        int eventMessageLength=eventMessage.length();

	//Truncating the message to 1024 chars
	if(eventMessageLength>1024)
            eventMessage=eventMessage.substring(0,1024);

	//Getting the first stack trace element - file name and linenumber in the format file:linenumber 
	String stackTraceLocation = null;
	ThrowableInformation throwableInformation = event.getThrowableInformation();
	if (throwableInformation != null) {
        	// Only the first frame of the thrown exception is used for the source component's
        	// subComponent; without a throwable, the logger name is used further down.
        	StackTraceElement[] stackTrace =throwableInformation.getThrowable().getStackTrace();
		if (stackTrace != null && stackTrace.length > 0) {
		     StackTraceElement element = stackTrace[0];
		     // String.valueOf makes an unknown file name show as "null" rather than throwing.
		     stackTraceLocation = new StringBuffer(String.valueOf(element.getFileName()))
			.append(':').append(element.getLineNumber()).toString();
		}
	}
		
	//Mapping log4j severities to CBE severities
        Level level=event.getLevel();
        int severity;
        // Checks run from highest to lowest, so each level maps to the first band it reaches:
        // FATAL 60, ERROR 50, WARN 30, TRACE through INFO 10, and anything lower 0.
        if(level.isGreaterOrEqual(Level.FATAL))
        {
            severity=SEVERITY_FATAL;
        }
        else if(level.isGreaterOrEqual(Level.ERROR))
        {
                severity=SEVERITY_CRITICAL;
        }
        else if(level.isGreaterOrEqual(Level.WARN))
        {
                severity=SEVERITY_WARNING;
        }
        else if(level.isGreaterOrEqual(Level.TRACE))
        {
                severity=SEVERITY_INFORMATION;
        }
        else
        {
                severity=SEVERITY_UNKNOWN;
        }

	//Setting the timestamp to be consistent with timedecl.xsd timestamp format
        //CBE Timestamp Pattern: yyyy-mm-ddThh:mm:ss(.s+)[+|-]hh:mm
        SimpleDateFormat cbeDateFormatter=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	// A new formatter is built for each event, so no SimpleDateFormat instance is shared between
	// calls.
	String temp = cbeDateFormatter.format(new Date(event.timeStamp));
	// SimpleDateFormat's Z pattern gives "+hhmm", for example "2023-01-02T03:04:05.678+0530";
	// splitting off the last two characters lets a colon go in, giving "+05:30" as the CBE
	// timestamp needs.
	String front = temp.substring(0,temp.length()-2);
	String back = temp.substring(temp.length()-2);
	String creationTime = new StringBuffer(front).append(":").append(back).toString(); 

	// Event header in the format
	/* <CommonBaseEvent creationTime="timeStamp" 
			    msg="eventMessageDetailed"
			    severity= "MappedLogLevel"
			    version="1.0.1">
	*/

	m_CBEEvent.append(new StringBuffer("<CommonBaseEvent creationTime=\"").append(creationTime)
			  .append("\" msg=\"")
			  .append(Transform.escapeTags(eventMessage)).append("\" ")
			  .append("severity=\"").append(severity).append("\"")
			  .append(" version=\"1.0.1\">").toString());

	// The length taken before truncation decides this, so a message over 1024 characters keeps its
	// first 1024 in msg and the full rendered text here, split into chunks.
	if(eventMessageLength>1024)
        {
             m_CBEEvent.append("<extendedDataElements name=\"ibmcbe:ExtendedMessage\" type=\"stringArray\">");
	     // The untruncated, unescaped rendered message is passed, so chunkString must do its own
	     // quote and tag escaping.
	     m_CBEEvent.append(chunkString(event.getRenderedMessage()));
             m_CBEEvent.append("</extendedDataElements>");
	}
		
		
	//Exception data
	String[] exception=event.getThrowableStrRep();
        if(exception!=null)
        {
            StringBuffer exceptionBuffer=new StringBuffer();
		
            //concatenating stack trace
            for(int i=0;i<exception.length;i++)
            {
                exceptionBuffer.append(exception[i]);
            }

            //To be consistent with CBE Schema
            m_CBEEvent.append("<extendedDataElements name=\"ExceptionData\" type=\"stringArray\">");
	    m_CBEEvent.append(chunkString(exceptionBuffer.toString()));
            m_CBEEvent.append("</extendedDataElements>");
        }
		
        //extracting MDC keys and the corresponding data
        // Keys are separated by commas and each one is trimmed, so "a, b" finds MDC keys "a" and
        // "b"; empty entries between commas are skipped by the tokenizer.
        StringTokenizer st=new StringTokenizer(m_MDCKeys,",");
        while(st.hasMoreTokens())
        {
            String key=st.nextToken().trim();
            // MDC values may be any Object; their text is written.
            Object value=event.getMDC(key);
			
            //considering only the non-null MDC values
            if(value!=null)
            {
		// The key goes into the name attribute without escaping, so it has to be valid for an XML
		// attribute as written.
		m_CBEEvent.append(new StringBuffer("<extendedDataElements name=\"MDC[")
				  .append(key)
				  .append("]\" type=\"stringArray\">").toString());
		m_CBEEvent.append(chunkString(value.toString()));
		m_CBEEvent.append("</extendedDataElements>");

            }
        }
		
        //Extract the NDC data
        String ndc=event.getNDC();
        if(ndc!=null)
        {
             m_CBEEvent.append("<extendedDataElements name=\"NDC\" type=\"stringArray\">");
	     m_CBEEvent.append(chunkString(ndc));
             m_CBEEvent.append("</extendedDataElements>");
        }
		
	//Locale taken from the configuration file
        m_CBEEvent.append(new StringBuffer("<msgDataElement msgLocale=\"").append(m_locale).append("\"/>").toString());
		
        //locationinfo gives the file name and the linenumber where the particular log message was generated
        LocationInfo locationInfo=event.getLocationInformation();

        //Getting the Host Address Information to be used while building CBE Event
	String location=null, locationType=null;
        try {
            // The local host is looked up on every event; if it cannot be resolved, location and
            // locationType both become "Unknown" instead of failing the event.
            InetAddress addr = Inet4Address.getLocalHost();
            location = addr.getHostAddress();
            locationType = "IPV4";
        } catch (UnknownHostException e) {
            location = "Unknown";
            locationType = "Unknown";
        }


        //Reporter Component Id
	m_CBEEvent.append(new StringBuffer("<reporterComponentId component=\"log4CBE\"")
			  .append(" componentIdType=\"ProductName\" location=\"")
			  .append(location)
			  .append("\" locationType=\"").append(locationType)
			  .append("\" subComponent=\"")
			  .append(Transform.escapeTags(new StringBuffer(String.valueOf(locationInfo.getFileName()))
						       .append(":").append(locationInfo.getLineNumber()).toString()))
			  .append("\" componentType=\"LogAdapter\"/>").toString());
         
	//Source Component Id
	if(stackTraceLocation != null) {
	// <sourceComponentId component="m_ProductName"  
	//                                componentIdType="ProductName" location="ip_address"
	//                                locationType="type of loc" 
	//                                subComponent="file:line" componentType="Application"/>
	m_CBEEvent.append(new StringBuffer("<sourceComponentId component=\"")
				 .append(m_productName).append("\"")
				 .append(" componentIdType=\"ProductName\" location=\"")
				 .append(location)
				 .append("\" locationType=\"").append(locationType)
				 .append("\" subComponent=\"")
				 .append(Transform.escapeTags(stackTraceLocation))
				 .append("\" componentType=\"Application\"/>").toString());
	} else { 
		m_CBEEvent.append(new StringBuffer("<sourceComponentId component=\"")
					 .append(m_productName).append("\"")
					 .append(" componentIdType=\"ProductName\" location=\"")
					 .append(location)
					 .append("\" locationType=\"").append(locationType)
					 .append("\" subComponent=\"")
					 .append(Transform.escapeTags(event.getLoggerName()))
					 .append("\" componentType=\"Application\"/>").toString());
	}
		
	//Setting the situation as per common base event schema
        m_CBEEvent.append("<situation categoryName=\"ReportSituation\">");
         
	//situation domain entity - ReportSituationType
	//This means that eventData took place belongs to the ReportSituation
        m_CBEEvent.append("<situationType xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"ReportSituation\" reasoningScope=\"EXTERNAL\" reportCategory=\"LOG\"/>");
                
        m_CBEEvent.append("</situation>");
        m_CBEEvent.append("</CommonBaseEvent>");
        //Adding the newline string separator
        m_CBEEvent.append(LINE_SEP);
	// All events share one buffer field that is reset at the start, so concurrent calls to format
	// on one instance would mix their output.
	return m_CBEEvent.toString();
    }

    //this function chunks the entire string into 1024 character chunks after XML escaping it
    private String chunkString(String input)
    {

	int start=0,end=1024;
	// Integer division counts only the full 1024-character chunks; for example 2500 characters
	// gives 2 full chunks, and the last 452 characters are handled after the loop.
	int count=input.length()/1024;
	
	StringBuffer strbuf = new StringBuffer();
	// Each chunk is cut before escaping, so every <values> element holds exactly 1024 source
	// characters, though it may hold more once entities are added.
	for(int i=0;i<count;i++) {
		strbuf.append("<values>")
		      .append(Transform.escapeTags(input.substring(start,end))).append("</values>");
            	start=start+1024;
    		end=end+1024;
	}
	
	// This adds the remainder only when there is one; an empty input gives an empty string with no
	// <values> element.
	if(start<input.length()) {
		strbuf.append("<values>").append(Transform.escapeTags(input.substring(start))).append("</values>");
	}

	return strbuf.toString();
    }

    /**
     * Returning false tells appenders that the layout writes the throwable itself, as
     * ExceptionData.
     */
    public boolean ignoresThrowable() {return false;}
}
