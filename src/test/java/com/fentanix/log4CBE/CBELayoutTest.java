/*
 * Checks CBELayout end to end. setUp configures log4j from properties so that a ConsoleAppender
 * using the layout writes to System.out, which is then swapped for an in-memory buffer. Each test
 * logs through one Logger, then events() splits the buffer into lines and parses each line as XML.
 * The helpers read attributes and named extendedDataElements from the parsed elements. tearDown
 * restores System.out and clears the MDC keys and NDC that the tests set, because those are held
 * per thread and would otherwise carry into later tests.
 */
package com.fentanix.log4CBE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs CBELayout the way a user does: log4j configured from properties, events logged through a
 * Logger, and each line of the appender's output parsed as XML.
 */
public class CBELayoutTest
{
    /**
     * Kept so tearDown can put the real standard output back after each test.
     */
    private final PrintStream m_stdout = System.out;
    private final ByteArrayOutputStream m_output = new ByteArrayOutputStream();
    /**
     * The name "test.logger" is what exceptionGoesIntoTheEvent expects as subComponent for an
     * event without a throwable.
     */
    private final Logger m_logger = Logger.getLogger("test.logger");

    @Before
    public void setUp()
    {
        Properties properties = new Properties();
        // ALL lets trace and Level.ALL events reach the appender, which levelsMapToSeverities
        // relies on.
        properties.setProperty("log4j.rootLogger", "ALL, cbe");
        properties.setProperty("log4j.appender.cbe", "org.apache.log4j.ConsoleAppender");
        // With Follow, the appender writes to whatever System.out is at append time; without it,
        // the redirect made after configure would be missed and the buffer would stay empty.
        properties.setProperty("log4j.appender.cbe.Follow", "true");
        properties.setProperty("log4j.appender.cbe.layout", "com.fentanix.log4CBE.CBELayout");
        properties.setProperty("log4j.appender.cbe.layout.ProductName", "TestProduct");
        properties.setProperty("log4j.appender.cbe.layout.Locale", "en-US");
        // The spaces and the empty entry are deliberate: mdcAndNdcValuesAreWritten still finds
        // MDC[a] and MDC[b] under their trimmed names.
        properties.setProperty("log4j.appender.cbe.layout.MDCKeys", " a , b,,c");
        // Dropping the previous test's appender keeps each event from being written twice.
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(properties);
        // Autoflush pushes each printed event into m_output before events() reads it.
        System.setOut(new PrintStream(m_output, true));
    }

    @After
    public void tearDown()
    {
        System.setOut(m_stdout);
        MDC.remove("a");
        MDC.remove("b");
        NDC.remove();
    }

    /** Parses each line written so far as one event; every line must be a whole element. */
    private List<Element> events() throws Exception
    {
        List<Element> events = new ArrayList<Element>();
        DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // Assumes each event is exactly one line; split drops trailing empty strings, so a final
        // line separator adds no extra element.
        for (String line : m_output.toString("UTF-8").split(Layout.LINE_SEP))
            events.add(parser.parse(new ByteArrayInputStream(line.getBytes("UTF-8"))).getDocumentElement());
        return events;
    }

    private static String attribute(Element event, String tag, String name)
    {
        // Reads only the first element with that tag; a missing tag makes item(0) null and the
        // call throws NullPointerException.
        return ((Element)event.getElementsByTagName(tag).item(0)).getAttribute(name);
    }

    /** The values of the named extendedDataElements, joined, or null where there is none. */
    private static String extended(Element event, String name)
    {
        // Joining restores text that the layout split across several values elements.
        List<String> chunks = extendedChunks(event, name);
        return chunks == null ? null : String.join("", chunks);
    }

    /**
     * Returns null when no element has that name, but an empty list when the element exists with
     * no values. Only the first matching element is read.
     */
    private static List<String> extendedChunks(Element event, String name)
    {
        NodeList elements = event.getElementsByTagName("extendedDataElements");
        for (int i = 0; i < elements.getLength(); i++)
        {
            Element element = (Element)elements.item(i);
            if (element.getAttribute("name").equals(name))
            {
                List<String> chunks = new ArrayList<String>();
                NodeList values = element.getElementsByTagName("values");
                for (int j = 0; j < values.getLength(); j++)
                    chunks.add(values.item(j).getTextContent());
                return chunks;
            }
        }
        return null;
    }

    @Test
    public void configurationReachesTheEvent() throws Exception
    {
        MDC.put("a", "first");
        m_logger.info("one");
        m_logger.info("two");

        List<Element> events = events();
        assertEquals(2, events.size());
        Element event = events.get(0);
        assertEquals("one", event.getAttribute("msg"));
        assertEquals("TestProduct", attribute(event, "sourceComponentId", "component"));
        assertEquals("en-US", attribute(event, "msgDataElement", "msgLocale"));
        assertEquals("first", extended(event, "MDC[a]"));
        // Expects milliseconds and a numeric offset, as in the shape
        // yyyy-MM-ddTHH:mm:ss.SSS+hh:mm; the actual value is the failure message.
        assertTrue(event.getAttribute("creationTime"),
                   event.getAttribute("creationTime").matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}[+-]\\d{2}:\\d{2}"));
    }

    @Test
    public void levelsMapToSeverities() throws Exception
    {
        m_logger.fatal("x");
        m_logger.error("x");
        m_logger.warn("x");
        m_logger.info("x");
        m_logger.debug("x");
        m_logger.trace("x");
        // The expected list maps debug and trace to 10, the same as info, and Level.ALL to 0.
        m_logger.log(Level.ALL, "x");

        List<String> severities = new ArrayList<String>();
        for (Element event : events())
            severities.add(event.getAttribute("severity"));
        assertEquals(Arrays.asList("60", "50", "30", "10", "10", "10", "0"), severities);
    }

    @Test
    public void longMessageIsTruncatedAndKeptWholeInChunks() throws Exception
    {
        StringBuilder message = new StringBuilder();
        // Cycling a to z makes each chunk's content depend on its position, so a misordered join
        // fails the equality check.
        for (int i = 0; i < 2500; i++)
            message.append((char)('a' + i % 26));
        m_logger.info(message.toString());
        m_logger.info(message.substring(0, 1024));

        List<Element> events = events();
        assertEquals(message.substring(0, 1024), events.get(0).getAttribute("msg"));
        List<String> chunks = extendedChunks(events.get(0), "ibmcbe:ExtendedMessage");
        // 2500 characters split as 1024 + 1024 + 452, while msg keeps only the first 1024.
        assertEquals(Arrays.asList(1024, 1024, 452),
                     Arrays.asList(chunks.get(0).length(), chunks.get(1).length(), chunks.get(2).length()));
        assertEquals(message.toString(), String.join("", chunks));
        // A message of exactly 1024 characters fits in msg and gets no ExtendedMessage element.
        assertNull(extendedChunks(events.get(1), "ibmcbe:ExtendedMessage"));
    }

    @Test
    public void exceptionGoesIntoTheEvent() throws Exception
    {
        IllegalStateException thrown = new IllegalStateException("boom");
        m_logger.error("failed", thrown);
        m_logger.error("plain");

        List<Element> events = events();
        assertEquals(2, events.size());
        assertTrue(extended(events.get(0), "ExceptionData").startsWith("java.lang.IllegalStateException: boom"));
        // With a throwable, subComponent is expected to be the file and line where the exception
        // was created, taken here from its own stack trace.
        assertEquals("CBELayoutTest.java:" + thrown.getStackTrace()[0].getLineNumber(),
                     attribute(events.get(0), "sourceComponentId", "subComponent"));
        assertNull(extended(events.get(1), "ExceptionData"));
        // Without a throwable, subComponent falls back to the logger name.
        assertEquals("test.logger", attribute(events.get(1), "sourceComponentId", "subComponent"));
    }

    @Test
    public void mdcAndNdcValuesAreWritten() throws Exception
    {
        MDC.put("a", "alpha");
        MDC.put("b", "beta");
        NDC.push("request");
        m_logger.info("with context");
        // Context is cleared between the two events, so the second must carry neither NDC nor
        // MDC[b]; MDC[a] stays set.
        NDC.remove();
        MDC.remove("b");
        m_logger.info("without");

        List<Element> events = events();
        assertEquals("alpha", extended(events.get(0), "MDC[a]"));
        assertEquals("beta", extended(events.get(0), "MDC[b]"));
        assertNull(extended(events.get(0), "MDC[c]"));
        assertEquals("request", extended(events.get(0), "NDC"));
        assertNull(extended(events.get(1), "MDC[b]"));
        assertNull(extended(events.get(1), "NDC"));
    }

    @Test
    public void specialCharactersParseBackAsLogged() throws Exception
    {
        // Quotes, ampersand and angle brackets must be escaped in both an attribute and element
        // text to parse back unchanged.
        String text = "He said \"hi\" & <left>";
        MDC.put("a", text);
        m_logger.info(text);

        Element event = events().get(0);
        assertEquals(text, event.getAttribute("msg"));
        assertEquals(text, extended(event, "MDC[a]"));
    }

    @Test
    public void nonStringMdcValueIsWrittenAsText() throws Exception
    {
        // An Integer rather than a String checks that the value's text form is written.
        MDC.put("b", Integer.valueOf(42));
        m_logger.info("order");

        assertEquals("42", extended(events().get(0), "MDC[b]"));
    }

    @Test
    public void reporterIsTheCallingLine() throws Exception
    {
        // Both statements sit on one line so the captured line number equals that of the logging
        // call.
        int line = new Throwable().getStackTrace()[0].getLineNumber(); m_logger.info("here");

        assertEquals("CBELayoutTest.java:" + line, attribute(events().get(0), "reporterComponentId", "subComponent"));
    }
}
