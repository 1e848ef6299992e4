/*
 * Checks that schema sets are chosen by version name, looked up by file name without regard to
 * case, and that an unknown version yields an empty registry rather than an error.
 */
package LanveRen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class SchemaRegistryTest {

	@Test
	void defaultVersionHoldsOnlyTheSystemScripts() throws Exception {
		SchemaRegistry reg = SchemaRegistry.getDefault();
		// The default set has exactly four entries, including the license script, and no
		// Users.rsd.
		assertEquals(4, reg.getTableNames().length);
		assertTrue(reg.getSchema("sys_activatelicense.rsb").contains("coreInstallLicense"));
		assertNull(reg.getSchema("Users.rsd"));
	}

	@Test
	void v2HasNoPipelineButV21AndV4Do() throws Exception {
		assertNotNull(SchemaRegistry.forVersion("v2").getSchema("users.rsd"));
		assertFalse(SchemaRegistry.forVersion("V2").hasSchema("PIPELINE.RSD"));
		assertTrue(SchemaRegistry.forVersion("v2.1").hasSchema("pipeline.rsd"));
		assertTrue(SchemaRegistry.forVersion("v4").hasSchema("Pipeline.rsd"));
		// getTableNames reports names in upper case even though lookups accept any case.
		assertTrue(Arrays.asList(SchemaRegistry.forVersion("v4").getTableNames()).contains("SYS_DATA.RSD"));
	}

	@Test
	void unknownVersionGivesAnEmptyRegistry() throws Exception {
		assertFalse(SchemaRegistry.hasVersion("4"));
		SchemaRegistry reg = SchemaRegistry.forVersion("v9");
		assertEquals(0, reg.getTableNames().length);
		assertNull(reg.getSchema("users.rsd"));
	}
}
