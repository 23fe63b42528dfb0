import org.apache.log4j.Logger;

/**
 * Logs each command-line argument as one INFO event; log4j reads its configuration from the file
 * named by -Dlog4j.configuration.
 */
public class LogExample
{
    public static void main(String[] args)
    {
        Logger logger = Logger.getLogger(LogExample.class);
        // Each argument becomes its own event; with no arguments nothing is logged.
        for (String arg : args)
            logger.info(arg);
    }
}
