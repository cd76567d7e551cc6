/*
 * Command-line entry point that turns on system proxy lookup and prints the Java version. It then
 * dispatches "list" to CertInspection.list and "get" to HTTPSInspection.run, and prints usage for
 * empty or unrecognised arguments. The proxy property is set before either command runs, so any
 * later proxy selection depends on it.
 */
package se.pelrabex.httpsconnectiontest;

import java.util.logging.Logger;

public class Main {

    private static final Logger LOG = Logger.getLogger( Main.class.getName() );

    /**
     * Params:
     * <ul>
     * <li>list</li>
     * <li>get [-debug &lt;filename&gt;] &lt;url&gt;</li>
     * </ul>
     */
    public static void main( String[] args ) throws Exception {

        System.setProperty( "java.net.useSystemProxies", "true" ); // Otherwise it won't be possible to get the proxy using the proxy selector

        System.out.println( "Using java " + System.getProperty( "java.version" ) );
        System.out.println( "" );

        if( args.length == 0 ) {
            printUsage();
            return;
        }

        // Arguments are matched by position and by exact, case-sensitive text; with plain "get",
        // anything after the URL is ignored.
        if( args[0].equals( "get" ) ) {
            if( args.length < 2 ) {
                System.err.println( "Missing URL argument" );
                printUsage();
            } else if( args[1].equals( "-debug" ) ) {
                // The debug form must be exactly get, -debug, file, url; any other count prints
                // the message and usage without making the request.
                if( args.length != 4 ) {
                    System.err.println( "Too few arguments" );
                    printUsage();
                } else {
                    // args[3] is the URL and args[2] the path of the debug output file.
                    HTTPSInspection.run( args[3], args[2] );
                }
            } else {
                HTTPSInspection.run( args[1], null );
            }
        } else if( args[0].equals( "list" ) ) {
            CertInspection.list();
        } else {
            System.err.println( "Invalid arguments" );
            printUsage();
        }
    }

    private static void printUsage() {
        System.out.println( "== HTTPS Connection Tester ==" );
        System.out.println( "" );
        System.out.println( "Arguments: list | get [-debug < file>] <url>" );
        System.out.println( "   list          Lists the certificates in the key store." );
        System.out.println( "   get           Tries to connect to an URL and prints the content." );
        System.out.println( "   -debug < file> Prints debug information to file" );
        System.out.println( "" );
        System.out.println( "Suggested propterties" );
        // These are JVM system properties, passed for example with -D, that change which key store
        // the default trust manager loads and therefore what list prints.
        System.out.println( "   javax.net.ssl.trustStoreType=Windows-ROOT" );
        System.out.println( "   javax.net.ssl.trustStoreType=Windows-MY" );
    }
}
