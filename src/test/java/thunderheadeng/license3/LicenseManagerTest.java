package thunderheadeng.license3;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

class LicenseManagerTest {

	@Test
	void refusesWhateverTheSettings() {
		TypedProp<String> dir = TypedProps.newProp("LicenseDir", "");
		TypedProp<String> server = TypedProps.newProp("LicenseServer", "");
		TypedProp<String> pwd = TypedProps.newProp("LicenseServerPwd", "");
		TeciProps prefs = new TeciProps();
		prefs.set(dir, System.getProperty("java.io.tmpdir"));
		prefs.set(server, "localhost");
		prefs.set(pwd, "secret");
		LicenseManager lm = new LicenseManager("Product", "<>", "2026.07", Optional.of("localhost"), Set.of("all"));
		assertFalse(lm.startFromPrefs(prefs, dir, server, pwd));
		assertFalse(lm.isAuthorized());
	}
}
