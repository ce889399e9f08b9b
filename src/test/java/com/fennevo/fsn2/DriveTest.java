/*
 * Runs the game's Google Drive app-folder save and load through the real Drive client, against a
 * local server. Each test points the client at the server, starts the game and answers the
 * sign-in. The server only accepts requests once it is given the token the account gets for the
 * app-data scope. The tests then check the return codes of write, read and list, and the file
 * written locally.
 */
package com.fennevo.fsn2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DriveServer;

/** Job 16: the cloud save in the Drive app folder, through the real Drive client. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    /**
     * The account token is requested with this scope. That token is the one handed to
     * `server.authorize`, so it must match what the app's client asks for.
     */
    private static final String SCOPE = "oauth2: https://www.googleapis.com/auth/drive.appdata";

    private static fsn2Activity signedInForAppFolder(DriveServer server, String accountName) {
        // The property is set before the game starts, so the app's Drive requests go to the local
        // server and not the real service.
        System.setProperty("fsn2.drive.rootUrl", server.url());
        fsn2Activity activity = Game.launch().get();
        fsn2Activity.doSignInGoogleForAppFolder();
        PlayGamesTest.answerSignIn(activity, Activity.RESULT_OK, accountName);
        return activity;
    }

    /**
     * Decodes the downloaded file as UTF-8, the same charset the saved strings are compared in.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void savedTextComesBackAndASecondSaveOverwritesIt() throws Exception {
        try (DriveServer server = new DriveServer()) {
            fsn2Activity activity = signedInForAppFolder(server, "alice@example.com");
            // After the sign-in is answered, the connection status reads 2 and the result reads 1.
            assertEquals(2, fsn2Activity.getGoogleConnectionStatus());
            assertEquals(1, fsn2Activity.getGoogleResult());
            server.authorize(GoogleAuthUtil.getToken(activity, "alice@example.com", SCOPE));

            assertEquals(1, fsn2Activity.writeToGoogleDriveAppFolder("save.dat", "stage=3;gold=120"));
            // The server holds exactly one entry for the name, so writing it saves the text
            // itself.
            assertEquals(List.of("stage=3;gold=120"), server.contents("save.dat"));
            File local = new File(activity.getFilesDir(), "cloud.dat");
            assertEquals(1, fsn2Activity.readFromGoogleDriveAppFolder("save.dat", local.getPath()));
            assertEquals("stage=3;gold=120", read(local));

            assertEquals(1, fsn2Activity.writeToGoogleDriveAppFolder("save.dat", "stage=4;gold=95"));
            // After the second write the name still holds one entry, with the new text replacing
            // the old.
            assertEquals(List.of("stage=4;gold=95"), server.contents("save.dat"));
            assertEquals(1, fsn2Activity.readFromGoogleDriveAppFolder("save.dat", local.getPath()));
            assertEquals("stage=4;gold=95", read(local));
        }
    }

    @Test
    public void refusedTokenUnknownNameAndSilentServerGiveTheirErrors() throws Exception {
        // No try-with-resources here, because the test closes the server itself partway through.
        DriveServer server = new DriveServer();
        fsn2Activity activity = signedInForAppFolder(server, "bob@example.com");
        // Before the token is authorized, listing fails with -11325.
        assertEquals(-11325, fsn2Activity.getListGoogleDriveAppFolder("save.dat"));

        server.authorize(GoogleAuthUtil.getToken(activity, "bob@example.com", SCOPE));
        assertEquals(1, fsn2Activity.getListGoogleDriveAppFolder("save.dat"));
        // Reading a name the folder lacks gives -11326, a different code from a refused token.
        assertEquals(-11326, fsn2Activity.readFromGoogleDriveAppFolder("never.dat", activity.getFilesDir() + "/x.dat"));

        server.close();
        // With the server closed, a read gives -11325 again, the same code as the refused token.
        assertEquals(-11325, fsn2Activity.readFromGoogleDriveAppFolder("save.dat", activity.getFilesDir() + "/x.dat"));
    }
}
