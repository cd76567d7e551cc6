/*
 * Tests the HTTPS connection tester end to end. Setup uses keytool to build two PKCS12 stores and
 * starts a local HttpsServer on a free loopback port that serves the server store's key; each test
 * then launches Main in a fresh JVM through run and checks its exit code and output. The list
 * store holds two certificates the server never presents, so it serves both as the store to list
 * and as one that cannot verify the server. All fields are static and set once before any test, so
 * every test shares one server and its URL.
 */
package se.pelrabex.httpsconnectiontest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Runs the program in a JVM of its own for each case, since the TLS layer reads the trust store and
 * javax.net.debug once per process.
 */
class MainTest {

    /**
     * Used by keytool for every store it creates, by load, and as the trust store password given
     * to the child JVM.
     */
    private static final String PASSWORD = "changeit";
    /**
     * Ends with a separator so tool names are appended directly, and points at the JDK running the
     * tests.
     */
    private static final String JAVA_BIN = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator;

    @TempDir
    static Path dir;
    private static Path listStore;
    private static Path serverStore;
    private static HttpsServer server;
    private static String url;

    private record Result(int exit, String out, String err) {
    }

    @BeforeAll
    static void startServer() throws Exception {
        listStore = dir.resolve( "list.p12" );
        // Alpha has no OU, which the list test expects to appear as n/a in its issuer column.
        keytool( listStore, "unit", "CN=Beta, OU=Unit, O=Org, C=SE" );
        keytool( listStore, "plain", "CN=Alpha, O=Org, C=SE" );
        // The server's key entry also makes this store a trust store that holds its certificate.
        serverStore = dir.resolve( "server.p12" );
        keytool( serverStore, "server", "CN=localhost", "-ext", "SAN=dns:localhost" );

        KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        kmf.init( load( serverStore ), PASSWORD.toCharArray() );
        SSLContext context = SSLContext.getInstance( "TLS" );
        // Only key managers matter since the server just presents its certificate; null trust
        // managers and random source select the defaults.
        context.init( kmf.getKeyManagers(), null, null );
        // Port 0 lets the system choose a free port, read back below to build the URL; backlog 0
        // means the system default.
        server = HttpsServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        server.setHttpsConfigurator( new HttpsConfigurator( context ) );
        // Replies 200 with a fixed 10-byte body, which the get tests expect just before the
        // success line.
        server.createContext( "/", exchange -> {
            byte[] body = "hello-body".getBytes();
            exchange.sendResponseHeaders( 200, body.length );
            exchange.getResponseBody().write( body );
            exchange.close();
        } );
        server.start();
        url = "https://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop( 0 );
    }

    @Test
    void listPrintsTrustedCertificatesSortedByIssuer() throws Exception {
        KeyStore store = load( listStore );
        // Beta's row comes first although it was created first for another reason: in character
        // order "SE, Org, Unit" precedes "SE, Org, n/a" because 'U' sorts before 'n'.
        String expected = "Certificate fingerprint (SHA-256)\tIssuer\n"
                + fingerprint( store, "unit" ) + "\tSE, Org, Unit, Beta\n"
                + fingerprint( store, "plain" ) + "\tSE, Org, n/a, Alpha\n"
                + "\nCount: 2\n";

        Result result = run( listStore, "list" );

        assertEquals( 0, result.exit() );
        // Only the tail is checked, so anything printed before the table is ignored.
        assertTrue( result.out().endsWith( expected ), result.out() );
    }

    @Test
    void argumentErrorsAreReported() throws Exception {
        // With no arguments the usage banner is printed; a null store leaves the JVM's default
        // trust store in place.
        assertTrue( run( null ).out().contains( "== HTTPS Connection Tester ==" ) );
        assertTrue( run( null, "get" ).err().contains( "Missing URL argument" ) );
        // Supplies the debug option and its file but no URL.
        assertTrue( run( null, "get", "-debug", "file" ).err().contains( "Too few arguments" ) );
        assertTrue( run( null, "fetch", url ).err().contains( "Invalid arguments" ) );
        assertTrue( run( null, "get", "notaurl" ).err().contains( "Invalid URL" ) );
    }

    @Test
    void getPrintsContent() throws Exception {
        Result result = run( serverStore, "get", url );

        assertEquals( 0, result.exit(), result.err() );
        assertTrue( result.out().endsWith( "hello-body\nConnection was successful\n" ), result.out() );
    }

    @Test
    void getFailsOnUntrustedCertificate() throws Exception {
        // The list store lacks the server's certificate, so the handshake must fail, the exit code
        // must be nonzero and no success line may appear.
        Result result = run( listStore, "get", url );

        assertNotEquals( 0, result.exit() );
        assertTrue( result.err().contains( "SSLHandshakeException" ), result.err() );
        assertFalse( result.out().contains( "Connection was successful" ) );
    }

    @Test
    void getWritesDebugOutputToFile() throws Exception {
        Path debugFile = dir.resolve( "debug.txt" );

        Result result = run( serverStore, "get", "-debug", debugFile.toString(), url );

        assertTrue( new String( Files.readAllBytes( debugFile ) ).contains( "javax.net.ssl" ) );
        // Confirms the debug output went to the file instead of standard error.
        assertFalse( result.err().contains( "javax.net.ssl" ), result.err() );
        assertTrue( result.out().endsWith( "hello-body\nConnection was successful\n" ), result.out() );
    }

    private static Result run( Path trustStore, String... args ) throws Exception {
        // Reuses the test JVM's class path so Main and its dependencies load in the child.
        List<String> command = new ArrayList<>( List.of( JAVA_BIN + "java", "-cp", System.getProperty( "java.class.path" ) ) );
        if( trustStore != null ) {
            command.add( "-Djavax.net.ssl.trustStore=" + trustStore );
            command.add( "-Djavax.net.ssl.trustStorePassword=" + PASSWORD );
        }
        // JVM options must come before the main class name; everything after it becomes program
        // arguments.
        command.add( Main.class.getName() );
        command.addAll( List.of( args ) );
        return exec( command );
    }

    private static void keytool( Path store, String alias, String dname, String... extra ) throws Exception {
        List<String> command = new ArrayList<>( List.of( JAVA_BIN + "keytool", "-genkeypair", "-keyalg", "EC",
                "-keystore", store.toString(), "-storepass", PASSWORD, "-alias", alias, "-dname", dname ) );
        command.addAll( List.of( extra ) );
        Result result = exec( command );
        // keytool adds each new alias to an existing store, giving list.p12 two entries; a failing
        // call aborts setup with keytool's error text as the message.
        assertEquals( 0, result.exit(), result.err() );
    }

    private static Result exec( List<String> command ) throws Exception {
        // Standard error goes to a file so that neither stream can block the other.
        Path err = Files.createTempFile( dir, "err", ".txt" );
        Process process = new ProcessBuilder( command ).redirectError( err.toFile() ).start();
        // Standard output is read to its end before waitFor, so the child never stalls on a full
        // pipe.
        String out = new String( process.getInputStream().readAllBytes() );
        return new Result( process.waitFor(), out, Files.readString( err ) );
    }

    private static KeyStore load( Path path ) throws Exception {
        // This overload detects the store type from the file contents.
        return KeyStore.getInstance( path.toFile(), PASSWORD.toCharArray() );
    }

    private static String fingerprint( KeyStore store, String alias ) throws Exception {
        byte[] der = store.getCertificate( alias ).getEncoded();
        // The 32-byte digest becomes 95 characters: two uppercase hex digits per byte joined by 31
        // colons.
        return HexFormat.ofDelimiter( ":" ).withUpperCase().formatHex( MessageDigest.getInstance( "SHA-256" ).digest( der ) );
    }
}
