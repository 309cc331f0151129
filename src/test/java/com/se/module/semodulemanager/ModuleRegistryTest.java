/*
 * Robolectric tests of module registration and parsing. Creating the UI module registers it in the
 * SEModuleManager singleton under "seui", with display name and version read from its info file.
 * The manager is registered under its own name, "semodulemanager". The parser reports a missing
 * info file and a malformed one as two distinct exceptions, and the module's activation state
 * follows activate and deactivate.
 */
package com.se.module.semodulemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.se.module.exception.SEModuleInfoFileNotFoundException;
import com.se.module.exception.SEModuleInfoFileParsingException;
import com.se.module.semodulemanager.model.ActivationState;
import com.se.module.semodulemanager.model.RegisterState;
import com.se.module.semodulemanager.model.SEModuleManager;
import com.se.module.semodulemanager.parser.SEModuleInfoParser;
import com.se.module.seui.SEUIModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ModuleRegistryTest {

    /**
     * Robolectric's application context, used for the resources that hold the modules' info files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aNewModuleIsRegisteredWithTheInfoOfItsRawFile() {
        SEUIModule module = SEUIModule.createInstance(context);

        assertEquals(RegisterState.REGISTERED, module.getRegisterState());
        // Lookup by module name returns the same instance that createInstance returned.
        assertSame(module, SEModuleManager.Companion.getInstance().getModule("seui"));
        assertEquals("Android UI", module.getModuleInfo().getDisplayName());
        assertEquals("1.0.0", module.getModuleInfo().getVersion().toString());
        // The manager itself shows up as a module under its own name.
        assertSame(SEModuleManager.Companion.getInstance(),
                SEModuleManager.Companion.getInstance().getModule("semodulemanager"));
    }

    @Test
    public void aModuleNameWithNoFileIsNotFound() {
        // An unknown name throws SEModuleInfoFileNotFoundException; it is not answered with null.
        assertThrows(SEModuleInfoFileNotFoundException.class,
                () -> SEModuleInfoParser.parseSEModuleFromModuleName(context, "nosuchmodule"));
    }

    @Test
    public void aMalformedFileIsAParsingError() throws Exception {
        File file = File.createTempFile("broken_module_info", ".json");
        // The JSON stops after "version":, so the file exists but cannot be parsed. That case
        // gives the parsing exception, not the not-found one.
        Files.writeString(file.toPath(), "{\"name\": \"broken\", \"version\": ");

        assertThrows(SEModuleInfoFileParsingException.class,
                () -> SEModuleInfoParser.parseSEModuleFromFile(file));
    }

    @Test
    public void theUiModuleActivatesAndDeactivates() {
        SEUIModule module = SEUIModule.createInstance(context);

        module.activate();
        assertEquals(ActivationState.ACTIVATED, module.getActivationState());
        // deactivate takes a reason string, here "test".
        module.deactivate("test");
        assertEquals(ActivationState.DEACTIVATED, module.getActivationState());
    }
}
