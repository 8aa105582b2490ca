// Stand-in for the Tencent COS v4 Android SDK (com.tencent.cos; not served): a small working
// replacement that keeps objects in local folders. Each client keeps its endpoint's objects in
// <root>/<endpoint>/<bucket>/<cosPath>, where root is the system property "cos.root" or, when it
// is not set, the app's files dir. Each call does its work at once and tells the request's
// listener how it ended (code 0 and "SUCCESS", or an error code and message); transfers also
// report their progress. Every call except the download needs a signature, as the service does.
package com.tencent.cos;

import android.content.Context;
import android.net.Uri;

import com.tencent.cos.model.COSRequest;
import com.tencent.cos.model.COSResult;
import com.tencent.cos.model.CreateDirRequest;
import com.tencent.cos.model.CreateDirResult;
import com.tencent.cos.model.DeleteObjectRequest;
import com.tencent.cos.model.GetObjectRequest;
import com.tencent.cos.model.PutObjectRequest;
import com.tencent.cos.model.PutObjectResult;
import com.tencent.cos.model.RemoveEmptyDirRequest;
import com.tencent.cos.task.listener.ICmdTaskListener;
import com.tencent.cos.task.listener.IDownloadTaskListener;
import com.tencent.cos.task.listener.IUploadTaskListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files between local folders in place of any network call to the COS service, checking
 * only that a signature is present and never validating it; the listener hears the outcome on the
 * calling thread before the method returns.
 */
public class COSClient {
    public static final int ERROR_NO_SIGN = -1;
    public static final int ERROR_NOT_FOUND = -2;
    public static final int ERROR_EXISTS = -3;
    public static final int ERROR_NOT_EMPTY = -4;
    public static final int ERROR_IO = -5;

    private final String appId;
    private final String endPoint;
    private final File folder;

    public COSClient(Context context, String appId, COSConfig config, String persistenceId) {
        this.appId = appId;
        this.endPoint = config.getEndPoint().name();
        String root = System.getProperty("cos.root");
        this.folder = new File(root != null ? new File(root) : context.getFilesDir(), endPoint);
    }

    public PutObjectResult putObject(PutObjectRequest request) {
        PutObjectResult result = new PutObjectResult();
        if (signed(request, result)) {
            File src = new File(request.getSrcPath());
            if (!src.isFile()) {
                fail(result, ERROR_NOT_FOUND, "source file not found: " + request.getSrcPath());
            } else if (copy(request, src, objectFile(request), result)) {
                String path = request.getBucket() + "/" + trim(request.getCosPath());
                result.access_url = "cos://" + endPoint + "/" + path;
                result.url = result.access_url;
                result.resource_path = "/" + appId + "/" + path;
                ok(result);
            }
        }
        return finish(request, result);
    }

    /** The url is an upload's access_url: cos://endpoint/bucket/path. */
    public COSResult getObject(GetObjectRequest request) {
        COSResult result = new COSResult();
        Uri uri = Uri.parse(request.getUrl());
        // The authority names the endpoint folder, a sibling of this client's folder, so a client
        // can download objects uploaded through another endpoint.
        File src = new File(new File(folder.getParentFile(), String.valueOf(uri.getAuthority())), String.valueOf(uri.getPath()));
        if (!"cos".equals(uri.getScheme()) || !src.isFile()) {
            fail(result, ERROR_NOT_FOUND, "object not found: " + request.getUrl());
        } else if (copy(request, src, new File(request.getSavePath()), result)) {
            ok(result);
        }
        return finish(request, result);
    }

    public COSResult deleteObject(DeleteObjectRequest request) {
        COSResult result = new COSResult();
        if (signed(request, result)) {
            File file = objectFile(request);
            if (!file.isFile()) {
                fail(result, ERROR_NOT_FOUND, "object not found: " + request.getCosPath());
            } else if (file.delete()) {
                ok(result);
            } else {
                fail(result, ERROR_IO, "cannot delete " + request.getCosPath());
            }
        }
        return finish(request, result);
    }

    public CreateDirResult createDir(CreateDirRequest request) {
        CreateDirResult result = new CreateDirResult();
        if (signed(request, result)) {
            File dir = objectFile(request);
            if (dir.exists()) {
                fail(result, ERROR_EXISTS, "path already exists: " + request.getCosPath());
            } else if (dir.mkdirs()) {
                result.ctime = dir.lastModified() / 1000;
                ok(result);
            } else {
                fail(result, ERROR_IO, "cannot create " + request.getCosPath());
            }
        }
        return finish(request, result);
    }

    public COSResult removeEmptyDir(RemoveEmptyDirRequest request) {
        COSResult result = new COSResult();
        if (signed(request, result)) {
            File dir = objectFile(request);
            String[] children = dir.list();
            if (children == null) {
                fail(result, ERROR_NOT_FOUND, "folder not found: " + request.getCosPath());
            } else if (children.length > 0) {
                fail(result, ERROR_NOT_EMPTY, "folder not empty: " + request.getCosPath());
            } else if (dir.delete()) {
                ok(result);
            } else {
                fail(result, ERROR_IO, "cannot remove " + request.getCosPath());
            }
        }
        return finish(request, result);
    }

    private File objectFile(COSRequest request) {
        return new File(new File(folder, request.getBucket()), trim(request.getCosPath()));
    }

    private static String trim(String cosPath) {
        return cosPath.startsWith("/") ? cosPath.substring(1) : cosPath;
    }

    private static boolean signed(COSRequest request, COSResult result) {
        if (request.getSign() == null || request.getSign().isEmpty()) {
            fail(result, ERROR_NO_SIGN, "request has no sign");
            return false;
        }
        return true;
    }

    private static void ok(COSResult result) {
        result.code = 0;
        result.msg = "SUCCESS";
    }

    private static void fail(COSResult result, int code, String msg) {
        result.code = code;
        result.msg = msg;
    }

    private static <T extends COSResult> T finish(COSRequest request, T result) {
        ICmdTaskListener listener = request.getListener();
        if (listener != null) {
            if (result.code == 0) {
                listener.onSuccess(request, result);
            } else {
                listener.onFailed(request, result);
            }
        }
        return result;
    }

    /** Copies src to dest, telling a transfer listener the progress after each block. */
    private static boolean copy(COSRequest request, File src, File dest, COSResult result) {
        dest.getAbsoluteFile().getParentFile().mkdirs();
        long total = src.length();
        long done = 0;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                ICmdTaskListener listener = request.getListener();
                if (listener instanceof IUploadTaskListener) {
                    ((IUploadTaskListener) listener).onProgress(request, done, total);
                } else if (listener instanceof IDownloadTaskListener) {
                    ((IDownloadTaskListener) listener).onProgress(request, done, total);
                }
            }
            return true;
        } catch (IOException e) {
            fail(result, ERROR_IO, e.toString());
            return false;
        }
    }
}
