/*
 * Tests the version list: each version row shows how many packets belong to it, and clicking that
 * count opens the packet list filtered to that version.
 */
package kd.sys.ricc.formplugin.transmanage.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Forms;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.sys.ricc.TestData;

class VersionControlListPluginTest {
    private ListView versions;

    @BeforeEach
    void start() {
        // Shares the packets.json data set with the packet list tests.
        TestData.start("packets.json");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ricc_version");
        versions = (ListView) Forms.open(parameter, null);
    }

    @Test
    void eachVersionShowsItsPacketCount() {
        // In list order, the first version has two packets and the second has one.
        assertEquals(List.of(2, 1), versions.getRows().stream().map(r -> r.getInt("transferpacketcount")).collect(Collectors.toList()));
    }

    @Test
    void countLinkOpensThePacketsOfTheVersion() {
        // Clicks the count link on version 60002, which opens the packet list for that version
        // only.
        Forms.hyperLinkClick(versions, "transferpacketcount", 60002L);
        List<IFormView> open = Forms.opened();
        ListView packets = (ListView) open.get(open.size() - 1);
        assertEquals("ricc_datapacket", ((ListShowParameter) packets.getFormShowParameter()).getBillFormId());
        // Of the packets, only PK003 belongs to version 60002.
        assertEquals(List.of("PK003"), packets.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList()));
    }
}
