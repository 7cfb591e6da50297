/*
 * Tests the microservice sub-packet path through SubPacketRun: rows of demo_material are exported
 * into a zip, deleted, and the last file is imported back. It covers batching, key fields, export
 * filters, temp-file transfer, and the error messages for a missing service name and an unwritable
 * batch file. zippedNumbers reads the zip written by the latest export, and numbers lists what the
 * table holds after an import. Each test reloads the microservice-packet fixture first.
 */
package kd.sys.ricc.business.datapacket.core.impl.microservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.sys.ricc.business.datapacket.core.SubPacketRun.M001;
import static kd.sys.ricc.business.datapacket.core.SubPacketRun.M002;
import static kd.sys.ricc.business.datapacket.core.SubPacketRun.M003;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import host.Seed;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.business.datapacket.core.SubPacketRun;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class MicroServiceImplTest {
    @BeforeEach
    void start() {
        TestData.start("microservice-packet.json");
    }

    /** The numbers of the rows in each file of the sub-packet's zip. */
    private static List<TreeSet<String>> zippedNumbers() throws Exception {
        List<TreeSet<String>> files = new ArrayList<>();
        // Reads whichever file SubPacketRun recorded last, so it must be called right after the
        // export it checks.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(SubPacketRun.lastFileUrl());
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                TreeSet<String> numbers = new TreeSet<>();
                // Each entry is a JSON object whose keys are rows plus an entityType key; only the
                // rows are kept, and each contributes its data.number.
                JSON.parseObject(new String(zip.readAllBytes(), StandardCharsets.UTF_8)).forEach((key, row) -> {
                    if (!"entityType".equals(key)) {
                        numbers.add(JSON.parseObject(row.toString()).getJSONObject("data").getString("number"));
                    }
                });
                files.add(numbers);
            }
        }
        // Files are sorted by their smallest number so the result does not depend on the order of
        // entries in the zip.
        files.sort((a, b) -> a.first().compareTo(b.first()));
        return files;
    }

    private static List<Object> numbers() {
        List<Object> numbers = new ArrayList<>();
        QueryServiceHelper.query("demo_material", "number", null, "number").forEach(row -> numbers.add(row.getString("number")));
        return numbers;
    }

    @Test
    void threeRowsInBatchesOfTwoMakeTwoFilesThatBringTheDeletedRowsBack() throws Exception {
        SdpOutputParams export = SubPacketRun.export(30001L, null, Collections.emptyMap(), M001, M002, M003);
        assertTrue(export.isSuccess(), export.getErrorStr());
        // Three rows in batches of two give two files, [M001, M002] and [M003]; the successCount
        // of 2 asserted below matches the two files, not the three rows.
        assertEquals("[[M001, M002], [M003]]", zippedNumbers().toString());
        // Deleting the exported ids leaves the import to create them again.
        DeleteServiceHelper.delete("demo_material", new QFilter("id", "in", List.of(M001, M002, M003)).toArray());

        SdpOutputParams imported = SubPacketRun.importLast(30001L);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals(2, imported.getParam().get("successCount"));
        assertEquals(List.of("M001", "M002", "M003"), numbers());
    }

    @Test
    void keyFieldsInTheCustomParamsFindTheRowOfTheSameNumber() {
        // With keyfields set to number, the import matches rows by number. The row saved below has
        // another id but the number M001, and the table still ends with M001 once, beside the
        // untouched M002 and M003.
        SubPacketRun.export(30001L, null, Map.of("keyfields", "number"), M001);
        DeleteServiceHelper.delete("demo_material", new QFilter("id", "=", M001).toArray());
        SaveServiceHelper.save(new DynamicObject[]{Seed.object("demo_material", Map.of("id", 1380000000000050009L, "number", "M001"))});

        SdpOutputParams imported = SubPacketRun.importLast(30001L);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals(List.of("M001", "M002", "M003"), numbers());
    }

    @Test
    void exportAllTakesOnlyTheRowsOfTheFilterInTheCustomParams() throws Exception {
        Map<String, Object> custParam = new HashMap<>();
        // The filter is passed as a serialized QFilter. Since the export below names no row ids,
        // only the rows matching the filter are taken, so M002 is left out of the single file.
        custParam.put("filters", new QFilter("number", "in", List.of("M001", "M003")).toSerializedString());

        SdpOutputParams export = SubPacketRun.export(30001L, null, custParam);

        assertTrue(export.isSuccess(), export.getErrorStr());
        assertEquals("[[M001, M003]]", zippedNumbers().toString());
    }

    @Test
    void aTempFileTransferCarriesTheRowsBothWays() {
        // Packet 30003 is the one the test name gives as transferring through a temp file. M002 is
        // exported, deleted, and then expected back.
        SubPacketRun.export(30003L, null, Collections.emptyMap(), M002);
        DeleteServiceHelper.delete("demo_material", new QFilter("id", "=", M002).toArray());

        SdpOutputParams imported = SubPacketRun.importLast(30003L);

        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals(List.of("M001", "M002", "M003"), numbers());
    }

    @Test
    void anItemWithoutServiceNameIsRefused() {
        // The item of packet 30002 has no service name, so the export fails with a message naming
        // that item.
        SdpOutputParams export = SubPacketRun.export(30002L, null, Collections.emptyMap(), M001);

        assertFalse(export.isSuccess());
        assertTrue(export.getErrorStr().startsWith("基础配置中心项【物料（未填服务）】设置的是微服务引入引出，请确认对应的基础配置中心项是否填写微服务所在应用及微服务服务名。"),
                export.getErrorStr());
    }

    @Test
    void aBatchFileThatCannotBeWrittenNamesItsBatch(@TempDir Path dir) throws Exception {
        // A directory named 1_a.json takes the path where batch 1 of a.json would be written, so
        // getFileToLocal returns false. The message reports batch 2, one more than the index
        // passed.
        Files.createDirectory(dir.resolve("1_a.json"));
        Map<String, Object> result = new HashMap<>();
        result.put(MicroServiceImpl.BYTE_ARR, new byte[]{1});
        result.put("file_name", "a.json");
        SdpOutputParams out = new SdpOutputParams();

        assertFalse(new MicroServiceImpl().getFileToLocal(dir.toString(), out, "byteArray", result, 1));
        assertTrue(out.getErrorStr().startsWith("微服务分批处理数据出错，批次编号：2，错误原因：获取文件失败。"), out.getErrorStr());
    }
}
