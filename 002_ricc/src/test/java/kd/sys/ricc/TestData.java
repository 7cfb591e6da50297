package kd.sys.ricc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import host.Seed;
import host.Ui;

/** Starts the data centers seeded from a JSON file of the test resources (scenario format). */
public final class TestData {
    private TestData() {
    }

    /** A "target" part in the file starts a second data center served on loopback ("{target}"). */
    public static void start(String resource) {
        // The resource is read from /seed/ on the test classpath as UTF-8.
        try (InputStream in = TestData.class.getResourceAsStream("/seed/" + resource)) {
            Seed.scenario(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // IO errors are rethrown unchecked, so tests need not declare them.
            throw new UncheckedIOException(e);
        }
        Ui.drain();
    }
}
