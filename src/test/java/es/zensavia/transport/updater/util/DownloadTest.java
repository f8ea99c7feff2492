/*
 * Tests the updater's download helpers against a local HTTP server built by TestSupport. The
 * server's handler logs each request's URI and Range header into requests, so tests can assert
 * exactly what was asked for. Resumable downloads, Base64 and gzip unpacking, query URL building,
 * answer parsing and the Downloader step are each checked with files under a fresh temporary
 * folder. stop runs after every test and frees the port of whichever server was started.
 */
package es.zensavia.transport.updater.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import es.zensavia.transport.updater.TestSupport;
import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.c.Downloader;

class DownloadTest {

    /**
     * Eleven bytes, so a part file that already holds "hello" (5 bytes) resumes with "bytes=5-"
     * and should receive " world".
     */
    private static final String BODY = "hello world";

    /**
     * JUnit gives each test a new empty folder and deletes it afterwards.
     */
    @TempDir
    File dir;

    /**
     * The server's handler threads write to this list while the test thread reads it, hence a
     * concurrent list. Entries look like "/f bytes=5-", or "/f null" when no Range header was
     * sent.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @AfterEach
    void stop() {
        // Tests that only exercise in-memory code never start a server.
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    /** Records "uri range"; /missing answers 404, others BODY (206 from the asked offset if honoured). */
    private String serve(final boolean honourRange) throws IOException {
        this.server = TestSupport.serve(exchange -> {
            // getFirst gives null when there is no Range header, and the log then records the text
            // "null".
            final String range = exchange.getRequestHeaders().getFirst("Range");
            this.requests.add(exchange.getRequestURI() + " " + range);
            byte[] bytes = BODY.getBytes(UTF_8);
            int status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            if (status == 200 && honourRange && range != null) {
                status = 206;
                // Keeping only the digits reads the start offset of an open-ended "bytes=N-"
                // range, so "bytes=5-" sends bytes 5 to 10 of BODY.
                bytes = Arrays.copyOfRange(bytes, Integer.parseInt(range.replaceAll("\\D", "")), bytes.length);
            }
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return TestSupport.url(this.server);
    }

    /**
     * Files.readString decodes as UTF-8, the same charset BODY is served in.
     */
    private String read(final File file) throws IOException {
        return Files.readString(file.toPath());
    }

    @Test
    void partialDownloadResumesWithRange() throws IOException {
        final URL url = new URL(serve(true) + "/f");
        final File fresh = new File(this.dir, "fresh");
        // With no local file, the first request carries no Range.
        new PartialDownload(url, fresh).download();
        final File part = new File(this.dir, "part");
        Files.writeString(part.toPath(), "hello");
        // The five bytes already in part make this request ask for "bytes=5-". The 206 answer must
        // be appended to complete BODY.
        new PartialDownload(url, part).download();
        assertEquals(BODY, read(fresh));
        assertEquals(BODY, read(part));
        assertEquals(List.of("/f null", "/f bytes=5-"), this.requests);
    }

    @Test
    void partialDownloadRewritesOnFullAnswerAndFailsOnError() throws IOException {
        // Without honoured ranges the server answers 200 with the whole body, so the five stale
        // bytes must be replaced rather than kept in front of it.
        final String base = serve(false);
        final File file = new File(this.dir, "file");
        Files.writeString(file.toPath(), "stale");
        new PartialDownload(new URL(base + "/f"), file).download();
        assertEquals(BODY, read(file));
        // The file now holds 11 bytes, so this request asks for "bytes=11-". The 404 must surface
        // as an IOException that names the status and must leave the file untouched.
        final IOException error = assertThrows(IOException.class,
                () -> new PartialDownload(new URL(base + "/missing"), file).download());
        assertTrue(error.getMessage().contains("404"), error.getMessage());
        assertEquals(BODY, read(file));
        assertEquals(List.of("/f bytes=5-", "/missing bytes=11-"), this.requests);
    }

    @Test
    void packedBytesDecodeAndGunzip() throws IOException {
        final byte[] bytes = new byte[5000];
        // A fixed seed keeps the 5000 bytes the same on every run.
        new Random(1).nextBytes(bytes);
        final ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer before the bytes are taken.
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(bytes);
        }
        final ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        // The MIME encoder breaks lines every 76 characters, so decoding must skip line breaks.
        Unpacker.decodeBase64(
                new ByteArrayInputStream(Base64.getMimeEncoder().encode(gzip.toByteArray())), decoded);
        final ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
        Unpacker.getInstance().gunzip(new ByteArrayInputStream(decoded.toByteArray()), unpacked);
        assertArrayEquals(bytes, unpacked.toByteArray());
    }

    @Test
    void serverQuestionsEncodeValuesAndTrimAnswer() throws IOException {
        this.server = TestSupport.serve(exchange -> {
            // Echoing the request URI padded with a space and a newline shows both that the answer
            // is trimmed and exactly which query the code sent.
            final byte[] bytes = (" " + exchange.getRequestURI() + " \n").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        final UpdateInfo ctx = TestSupport.context(this.dir, TestSupport.url(this.server), "os", "Linux x/64", "arch", "a&b");
        ctx.setInstalledVersion("1.0 beta");
        // The expected URL requires the version first, then os and arch, all form-encoded: a space
        // becomes +, / becomes %2F and & becomes %26.
        assertEquals("/update?version=1.0+beta&os=Linux+x%2F64&arch=a%26b", ServerQueries.findPackageUrl(ctx));
        // With no local checksum set, the md5 parameter is sent empty.
        assertEquals("/update?md5=", ServerQueries.findFileUrl(ctx));
        ctx.setLocalChecksum("ab=cd");
        assertEquals("/update?md5=ab%3Dcd", ServerQueries.findFileUrl(ctx));
    }

    @Test
    void answerAsksForUpdateOnlyByRootAttribute() throws Exception {
        assertTrue(StepUtils.parseAnswer("<r update=\"true\"/>").hasUpdate());
        assertFalse(StepUtils.parseAnswer("<r update=\"false\"/>").hasUpdate());
        // Only an update attribute on the root element counts; the same attribute on a child
        // element is ignored.
        assertFalse(StepUtils.parseAnswer("<r><x update=\"true\"/></r>").hasUpdate());
    }

    @Test
    void failedPackedDownloadEndsWithTheErrorAndCopiesNoPartFile() throws IOException {
        // A single try means the failed request ends the download with no retry.
        final UpdateInfo ctx = TestSupport.context(this.dir, serve(true), "packed", "true", "download.tries", "1");
        ctx.setPackageUrl(new URL(TestSupport.url(this.server) + "/missing"));
        // the interrupt ends the wait after the failed try; the hidden marker name fails the try itself
        Thread.currentThread().interrupt();
        try {
            assertThrows(IOException.class, new Downloader(ctx)::downloadPackage);
        } finally {
            // Clears the interrupt flag even if the assertion fails, so it cannot leak into later
            // tests run on this thread.
            Thread.interrupted();
        }
        // After the failure, neither a package file nor an unpacked folder may be recorded in the
        // context.
        assertNull(ctx.getPackageFile());
        assertNull(ctx.getUnpackedDir());
    }

    @Test
    void fileDownloadGoesToNewCacheEntry() throws IOException {
        final UpdateInfo ctx = TestSupport.context(this.dir, serve(true));
        ctx.setFileUrl(new URL(TestSupport.url(this.server) + "/f"));
        final Downloader step = new Downloader(ctx);
        step.downloadFile();
        // the hidden file name makes the new cache folder itself the downloaded file
        assertEquals(List.of(step.getWorkDir()), List.of(ctx.getCacheDir().listFiles()));
        assertEquals(step.getWorkDir(), ctx.getDownloadedFile());
        assertEquals(BODY, read(ctx.getDownloadedFile()));
        // A new cache entry has nothing to resume, so the single request carries no Range.
        assertEquals(List.of("/f null"), this.requests);
    }
}
