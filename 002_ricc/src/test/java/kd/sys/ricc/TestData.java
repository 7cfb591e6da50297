package kd.sys.ricc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.DataCenter;
import host.Seed;
import host.Ui;

/** Starts a fresh data center seeded from a JSON file of the test resources (scenario format). */
public final class TestData {
    private TestData() {
    }

    public static void start(String resource) {
        DataCenter.start("test");
        try (InputStream in = TestData.class.getResourceAsStream("/seed/" + resource)) {
            Seed.dataCenter(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Ui.drain();
    }
}
