package se.pelrabex.httpsconnectiontest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Performs a GET from a URL and reports whether the connection succeeded.
 */
public class HTTPSInspection {

    private static final Logger LOG = Logger.getLogger( HTTPSInspection.class.getName() );

    public static void run( String urlStr, String debugFile ) throws Exception {

        URL url;
        try {
            url = new URL( urlStr );
        } catch (MalformedURLException ex) {
            System.err.println( "Invalid URL: " + ex.getMessage() );
            return;
        }

        printProxy( url );

        System.out.println( "Trying to GET " + url );
        PrintStream stdOut = System.out;
        PrintStream stdErr = System.err;
        if( debugFile != null ) {
            // Set before the connection is opened so the TLS layer takes it up when it is first
            // initialised; it stays set for the rest of the process.
            System.setProperty( "javax.net.debug", "all" );
            // The TLS layer writes its debug output to standard error, so both standard out and
            // standard error are redirected into the file for the duration of the request only.
            PrintStream debug = new PrintStream( new File( debugFile ) );
            System.setOut( debug );
            System.setErr( debug );
        }
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (BufferedReader reader = new BufferedReader( new InputStreamReader( connection.getInputStream(), "UTF-8" ) )) {
                // The body is printed once standard out is restored; any failure propagates and
                // the success line below is never printed.
                body = reader.lines().collect( Collectors.joining( "\n" ) );
            }
        } finally {
            if( debugFile != null ) {
                System.out.flush();
                System.out.close();
                System.setOut( stdOut );
                System.setErr( stdErr );
            }
        }

        System.out.println( body );
        System.out.println( "Connection was successful" );
    }

    private static void printProxy( URL url ) {
        try {
            // Needs java.net.useSystemProxies set beforehand, which main does, to reflect the
            // operating system's proxy settings.
            List<Proxy> proxies = ProxySelector.getDefault().select( url.toURI() );
            if( proxies == null || proxies.isEmpty() ) {
                System.out.println( "No proxy will be used when connecting to " + url );
            } else {
                String list = proxies.stream().map( Proxy::toString ).collect( Collectors.joining( ", " ) );
                System.out.println( "Will use proxy " + list + " when connecting to " + url );
            }
        } catch (Exception ex) {
            LOG.log( Level.SEVERE, "Failed to get proxy settings", ex );
        }
    }
}
