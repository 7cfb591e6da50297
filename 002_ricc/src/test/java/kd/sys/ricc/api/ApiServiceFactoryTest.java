/*
 * Checks that the service factory returns one and the same instance whether it is asked by the
 * name "transfer" or by the service class.
 */
package kd.sys.ricc.api;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.sys.ricc.TestData;
import kd.sys.ricc.api.service.DataPkgTransferAndSynService;

class ApiServiceFactoryTest {

    @Test
    void aServiceAskedForByItsClassIsTheOneOfItsApiName() {
        TestData.start("upgrade.json");

        assertSame(ApiServiceFactory.getService("transfer"), ApiServiceFactory.getService(DataPkgTransferAndSynService.class));
    }
}
