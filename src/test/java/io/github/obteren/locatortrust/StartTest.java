/*
 * Starts the plug-in once and checks its first log lines and the help and version replies for a
 * player and the console. Reload is refused to a player but allowed from the console. config.yml,
 * messages.yml and trust.db must exist in the data folder afterwards.
 */
package io.github.obteren.locatortrust;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void startsAndAnswersItsFirstCommands(@TempDir Path folder) throws Exception {
        try (var server = new StandIn(folder).start()) {
            // The never checks cover only lines after "Done!", because the expect moves the cursor
            // past it.
            server.expect("Done!").never("IS OFF").never("DID NOT START").never("updates");
            // Player help leaves out reload, and /lbr gives the same version reply as /locator.
            server.join("Alice", "Bob").run("Alice: /locator help")
                .expect("[Alice] [Locator] Choose who can see you").expect("[Alice] /locator add <player> - let a player see you")
                .never("/locator reload")
                .run("Alice: /lbr version").expect("[Alice] [Locator] LocatorBar Reimagined 1.0.0 (1.0) for Minecraft 26.1.2")
                .run("/locator version").expect("LocatorBar Reimagined 1.0.0")
                .run("Alice: /locator reload").expect("[Alice] Incorrect argument for command")
                .run("/locator reload").expect("[Locator] Settings reloaded.");
            for (String file : new String[] {"config.yml", "messages.yml", "trust.db"}) {
                assertTrue(Files.exists(server.data.resolve(file)), file);
            }
        }
    }
}
