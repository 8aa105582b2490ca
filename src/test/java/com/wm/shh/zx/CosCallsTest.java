/*
 * Exercises the five COS calls Unity makes (upload, download, delete file, create folder, delete
 * folder) through UnityTestBase's call, and reads each answer back with sent under its callback
 * name. Requests are JSON objects built by json. An upload's access_url is reused as the download
 * URL, so the download steps rely on the upload succeeding first. The expected failure codes
 * follow the order of steps: -2 for a file already gone, -3 for a folder that exists, -4 for a
 * folder that still holds a file, and -1 for a missing sign.
 */
package com.wm.shh.zx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unity's five COS calls, against the COS stand-in's folders. */
@RunWith(RobolectricTestRunner.class)
public class CosCallsTest extends UnityTestBase {
    /**
     * pairs alternate key and value, e.g. json("a", 1) gives {"a":1}; keys must be Strings, and an
     * odd count throws at pairs[i + 1].
     */
    private static String json(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1]);
        }
        return o.toString();
    }

    @Test
    public void uploadDownloadAndDeleteAFile() throws Exception {
        File src = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write("picture".getBytes(StandardCharsets.UTF_8));
        }
        // After the upload, the test expects one progress answer at 100 with functionType 9 echoed
        // back.
        call("CosUpload", json("bucket", "zx", "cosPath", "/shots/1.png", "srcPath", src.getPath(), "sign", "s1", "functionType", 9));
        assertEquals("{\"progress\":100,\"functionType\":9}", sent("OnCosUploadProgress"));
        JSONObject up = new JSONObject(sent("OnCosUploadSuccess"));
        assertEquals(0, up.getInt("code"));
        // Function types 8 to 10 go to the Shanghai client.
        assertEquals("cos://COS_SH/zx/shots/1.png", up.getString("access_url"));

        File saved = new File(activity.getCacheDir(), "copy/1.png");
        // The access_url alone leads back to the file: the download succeeds with functionType 1
        // even though the upload used 9.
        call("CosDownload", json("downloadURl", up.getString("access_url"), "savePath", saved.getPath(), "functionType", 1));
        assertEquals("{\"code\":0,\"msg\":\"SUCCESS\",\"functionType\":1}", sent("OnCosDownloadSuccess"));
        assertEquals("picture", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        call("CosDeleteFile", json("bucket", "zx", "cosPath", "/shots/1.png", "onceSign", "s2", "functionType", 9));
        assertEquals(0, new JSONObject(sent("OnCosDeleteFileSuccess")).getInt("code"));
        // Deleting the same path a second time fails with -2.
        call("CosDeleteFile", json("bucket", "zx", "cosPath", "/shots/1.png", "onceSign", "s2", "functionType", 9));
        assertEquals(-2, new JSONObject(sent("OnCosDeleteFileFailed")).getInt("code"));
        // With the file deleted, the same access_url now fails to download with -2.
        call("CosDownload", json("downloadURl", up.getString("access_url"), "savePath", saved.getPath(), "functionType", 1));
        assertEquals(-2, new JSONObject(sent("OnCosDownloadFailed")).getInt("code"));
    }

    @Test
    public void createAndRemoveAFolder() throws Exception {
        call("CosCreateDir", json("bucket", "zx", "cosPath", "/voice/", "bizAttr", "", "sign", "s1", "functionType", 1));
        JSONObject made = new JSONObject(sent("OnCosCreateDirSuccess"));
        assertEquals(0, made.getInt("code"));
        assertTrue(made.getLong("ctime") > 0);
        // Creating the same folder again fails with -3.
        call("CosCreateDir", json("bucket", "zx", "cosPath", "/voice/", "bizAttr", "", "sign", "s1", "functionType", 1));
        assertEquals(-3, new JSONObject(sent("OnCosCreateDirFailed")).getInt("code"));

        File src = new File(activity.getCacheDir(), "v.aac");
        src.createNewFile();
        // Uploading into the folder makes it non-empty, which the next delete depends on.
        call("CosUpload", json("bucket", "zx", "cosPath", "/voice/v.aac", "srcPath", src.getPath(), "sign", "s1", "functionType", 1));
        call("CosDeleteDir", json("bucket", "zx", "cosPath", "/voice/", "onceSign", "s2", "functionType", 1));
        assertEquals(-4, new JSONObject(sent("OnCosDeleteDirFailed")).getInt("code"));
        call("CosDeleteFile", json("bucket", "zx", "cosPath", "/voice/v.aac", "onceSign", "s2", "functionType", 1));
        // Once the folder's only file is deleted, the folder delete succeeds.
        call("CosDeleteDir", json("bucket", "zx", "cosPath", "/voice/", "onceSign", "s2", "functionType", 1));
        assertEquals("{\"code\":0,\"msg\":\"SUCCESS\",\"functionType\":1}", sent("OnCosDeleteDirSuccess"));
    }

    @Test
    public void aRequestWithoutSignFails() throws Exception {
        File src = new File(activity.getCacheDir(), "v.aac");
        src.createNewFile();
        // The request leaves out sign but has every other field.
        call("CosUpload", json("bucket", "zx", "cosPath", "/v.aac", "srcPath", src.getPath(), "functionType", 1));
        // The missing key stops the reading before functionType, which stays 0.
        assertEquals("{\"code\":-1,\"msg\":\"request has no sign\",\"functionType\":0}", sent("OnCosUploadFailed"));
        // A failed request sends no success answer at all.
        assertNull(sent("OnCosUploadSuccess"));
    }
}
