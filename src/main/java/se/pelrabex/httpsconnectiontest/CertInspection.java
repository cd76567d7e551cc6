/*
 * Prints to standard out every certificate that the platform's default trust managers accept as an
 * issuer, one line each with its SHA-256 fingerprint and a short issuer summary. list builds the
 * default TrustManagerFactory. inspect turns each accepted issuer into a Snipplet, sorts the
 * Snipplets by issuer text and prints them, followed by a count. A Snipplet computes all its
 * strings once, in its constructor: parse and format build the issuer text, and createFingerprint
 * and toHexString build the fingerprint. Failures inside a Snipplet are logged and replaced by
 * "n/a" fields or an empty fingerprint, so one bad certificate does not stop the listing.
 */
package se.pelrabex.httpsconnectiontest;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Lists the certificates accepted by the default trust managers.
 * <pre>
 * SN = Serial Number in HEX.
 * </pre>
 */
public class CertInspection {

    private static final Logger LOG = Logger.getLogger( CertInspection.class.getName() );

    public static void list() throws Exception {

        String algo = TrustManagerFactory.getDefaultAlgorithm();

        TrustManagerFactory tmf = TrustManagerFactory.getInstance( algo );
        tmf.init( (KeyStore) null ); // null = standard

        // A factory may return several trust managers; each X509 one prints its own header, sorted
        // table and count, while any other kind only produces a notice line.
        for( TrustManager tm : tmf.getTrustManagers() ) {
            if( tm instanceof X509TrustManager ) {
                inspect( (X509TrustManager) tm );
            } else {
                System.out.println( "Trust manager not instance of X509TrustManager" );
            }
        }
    }

    private static void inspect(X509TrustManager tm) throws Exception {

        System.out.println( "Certificate fingerprint (SHA-256)\tIssuer" );
        // Rows are ordered by the issuer summary string through Snipplet.compareTo; the sort is
        // stable on this ordered stream, so certificates with the same issuer keep their order
        // from getAcceptedIssuers.
        Stream.of( tm.getAcceptedIssuers() )
                .map( Snipplet::new )
                .sorted()
                .forEach( System.out::println );

        System.out.println( "" );
        System.out.println( "Count: " + tm.getAcceptedIssuers().length );
    }

    private static class Snipplet implements Comparable<Snipplet> {

        public final String sn;
        public final String issuer;
        public final String fingerprint;

        public Snipplet(X509Certificate cert) {
            // Serial number in lowercase hex, left-padded with zeros to at least 40 characters,
            // e.g. 255 gives 38 zeros followed by "ff"; longer serials are kept whole.
            this.sn = String.format( "%40s", cert.getSerialNumber().toString( 16 ) ).replace( ' ', '0' );
            this.issuer = format( cert.getIssuerX500Principal() );
            this.fingerprint = createFingerprint( cert );
        }

        public String getSerialNumber() {
            return sn;
        }

        public String getIssuer() {
            return issuer;
        }

        public String getFingerprint() {
            return fingerprint;
        }

        /**
         * Creates a string of the interesting fields.
         */
        private static String format( X500Principal principal ) {
            Map<String, String> map = parse( principal );
            StringBuilder builder = new StringBuilder();
            // Fixed order is country, organization, organizational unit, then common name; absent
            // attributes show "n/a", e.g. a name with only O=Org and CN=Root gives "n/a, Org, n/a,
            // Root".
            builder.append( map.getOrDefault( "C", "n/a" ) ).append( ", " )
                    .append( map.getOrDefault( "O", "n/a" ) ).append( ", " )
                    .append( map.getOrDefault( "OU", "n/a" ) ).append( ", " )
                    .append( map.getOrDefault( "CN", "n/a" ) );
            return builder.toString();
        }

        private static Map<String, String> parse( X500Principal principal ) {

            String name = principal.getName();

            try {
                Map<String, String> map = new HashMap<String, String>();
                // Split on commas that are not escaped with a backslash
                for( String s : name.split( "(?<!\\\\)," ) ) {
                    // A part without "=" makes kv[1] throw, which lands in the catch and yields an
                    // empty map, so every field prints "n/a"; a repeated attribute such as two OU
                    // values keeps only the last one.
                    String[] kv = s.split( "=" );
                    map.put( kv[0], kv[1].trim() );
                }

                return map;
            } catch (Exception ex) {
                LOG.log( Level.SEVERE, "Failed to parse '" + name + "'", ex );
                return Collections.EMPTY_MAP;
            }
        }

        private static String createFingerprint( X509Certificate cert ) {
            try {
                byte[] enc = cert.getEncoded();
                // The digest covers the DER encoding of the whole certificate, not just its public
                // key.
                byte[] hash = MessageDigest.getInstance( "SHA-256" ).digest( enc );
                return toHexString( hash );
            } catch (Exception ex) {
                LOG.log( Level.SEVERE, "Failed to create fingerprint", ex );
                return "";
            }
        }

        private static String toHexString( byte[] bytes ) {
            StringBuilder result = new StringBuilder();
            for( int i = 0; i < bytes.length; i++ ) {
                if( result.length() > 0 ) {
                    result.append( ":" );
                }
                // Masking with 0xFF turns a negative byte into 0..255 before conversion, e.g. byte
                // -1 becomes "FF"; single digits get a leading zero, so 10 becomes "0A". A SHA-256
                // hash yields 32 colon-separated pairs.
                final String hex = Integer.toHexString( 0xFF & bytes[i] ).toUpperCase();
                if( hex.length() == 1 ) {
                    result.append( '0' );
                }
                result.append( hex );
            }
            return result.toString();
        }

        @Override
        public int compareTo( Snipplet o ) {
            // Only the issuer summary is compared, so two different certificates with the same
            // summary count as equal.
            return this.issuer.compareTo( o.issuer );
        }

        @Override
        public String toString() {
            return fingerprint + "\t" + issuer;
        }
    }
}
