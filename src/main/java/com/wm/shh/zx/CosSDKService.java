/*
 * Bridges Unity game requests to Tencent COS storage. Each public Cos* method parses a JSON string
 * from the game, picks one of two COSClient instances by functionType, builds the matching request
 * and hands it to that client. Results arrive later through a listener attached to each request.
 * The listener packs code, msg and the original functionType into JSON and sends it to the Unity
 * object AndroidHelper under a callback name specific to the operation and outcome. InitCos must
 * run before any operation, because both client fields stay null until it creates them.
 */
package com.wm.shh.zx;

import android.content.Context;
import android.util.Log;

import com.tencent.cos.COSClient;
import com.tencent.cos.COSConfig;
import com.tencent.cos.common.COSEndPoint;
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
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CosSDKService extends SDKService {

    /**
     * Client for the COS_TJ endpoint, used for every functionType except 8, 9 and 10; null until
     * InitCos runs.
     */
    private COSClient mCos;
    /**
     * Client for the COS_SH endpoint, used only for functionType 8, 9 and 10; also null until
     * InitCos runs.
     */
    private COSClient mCosShangHai;

    /**
     * Must run before any Cos* call. Each client gets its own COSConfig, so the endpoint set on
     * one never leaks into the other.
     */
    @Override
    protected void InitCos(Context context) {
        COSConfig cosConfig = new COSConfig();
        cosConfig.setEndPoint(COSEndPoint.COS_TJ);
        // Assigning the field replaces any earlier client, so calling InitCos again affects only
        // requests issued afterwards.
        mCos = new COSClient(context, "YOUR_COS_APP_ID", cosConfig, "qcloud_zhuxian");

        // 上海
        COSConfig cosConfigShangHai = new COSConfig();
        cosConfigShangHai.setEndPoint(COSEndPoint.COS_SH);
        mCosShangHai = new COSClient(context, "YOUR_COS_SH_APP_ID", cosConfigShangHai, "qcloud_zhuxian");
    }

    // Function types 8, 9 and 10 use the Shanghai client
    private COSClient GetCosClientByFunType(int funType) {
        // Any other value falls through to mCos, including the default 0 left when functionType is
        // missing from the JSON; e.g. 9 selects mCosShangHai, while 7 or 0 selects mCos.
        if (8 == funType || 9 == funType || 10 == funType)
            return mCosShangHai;

        return mCos;
    }

    /**
     * Expects JSON with bucket, cosPath, srcPath, sign and functionType; outcomes reach the game
     * as OnCosUploadSuccess, OnCosUploadFailed, OnCosUploadCancel and OnCosUploadProgress.
     */
    @Override
    public void CosUpload(String msg) {
        // These defaults are what the request carries for any key the JSON could not supply.
        String bucket = "";
        String cosPath = "";
        String srcPath = "";
        String sign = "";
        int functionType = 0;

        // A JSONException is only printed and the upload is still submitted. Keys are read in
        // order, so a missing key keeps the values read before it and leaves the later ones at
        // their defaults; e.g. with functionType absent, the four strings are set and the request
        // goes to mCos as type 0.
        try {
            JSONObject jsonObject = new JSONObject(msg);
            bucket = jsonObject.getString("bucket");
            cosPath = jsonObject.getString("cosPath");
            srcPath = jsonObject.getString("srcPath");
            sign = jsonObject.getString("sign");
            functionType = jsonObject.getInt("functionType");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        COSClient cosClient = GetCosClientByFunType(functionType);

        PutObjectRequest putObjectRequest = new PutObjectRequest();
        putObjectRequest.setBucket(bucket);
        putObjectRequest.setCosPath(cosPath);
        putObjectRequest.setSrcPath(srcPath);
        putObjectRequest.setSign(sign);

        // Copied into a final local so the anonymous listener can capture it; every callback
        // echoes it back to the game alongside the result.
        final int funType = functionType;
        putObjectRequest.setListener(new IUploadTaskListener() {

            @Override
            public void onSuccess(COSRequest cosRequest, COSResult cosResult) {
                // A null result sends no success message at all; otherwise the result's fields are
                // copied into the reply.
                PutObjectResult result = (PutObjectResult) cosResult;
                if(result != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("code", result.code);
                        jsonObject.put("msg", result.msg);
                        // JSONObject.put with a null value removes the key instead of storing it,
                        // so null URLs are written as empty strings to keep access_url,
                        // resource_path and url present in the reply.
                        jsonObject.put("access_url", null == result.access_url ? "" : result.access_url);
                        jsonObject.put("resource_path", null == result.resource_path ? "" : result.resource_path);
                        jsonObject.put("url", null == result.url ? "" : result.url);
                        jsonObject.put("functionType", funType);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // UnitySendMessage calls the named method on the Unity GameObject
                    // AndroidHelper with a single string argument, here the JSON text.
                    UnityPlayer.UnitySendMessage("AndroidHelper", "OnCosUploadSuccess", jsonObject.toString());
                }
            }

            @Override
            public void onFailed(COSRequest cosRequest, COSResult cosResult) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", cosResult.code);
                    jsonObject.put("msg", cosResult.msg);
                    jsonObject.put("functionType", funType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("AndroidHelper", "OnCosUploadFailed", jsonObject.toString());
            }

            @Override
            public void onCancel(COSRequest cosRequest, COSResult cosResult) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", cosResult.code);
                    jsonObject.put("msg", cosResult.msg);
                    jsonObject.put("functionType", funType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("AndroidHelper", "OnCosUploadCancel", jsonObject.toString());
            }

            @Override
            public void onProgress(COSRequest cosRequest, long currentSize, long totalSize) {
                // The check on totalSize prevents division by zero when the size is unknown. E.g.
                // 2,500 of 10,000 bytes gives 0.25, scaled to 25.0 and sent as 25, while 999 of
                // 1,000 gives 99.9, which the int cast truncates to 99.
                float progress = totalSize > 0 ? (float) currentSize / totalSize : 0f;
                progress = progress * 100;
                // Logs every progress tick at warning level under the tag TEST, in addition to the
                // Unity message.
                Log.w("TEST", "进度：  " + ((int) progress)+"%");

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("progress", (int) progress);
                    jsonObject.put("functionType", funType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("AndroidHelper", "OnCosUploadProgress", jsonObject.toString());
            }
        });

        // The return value is ignored; the outcome reaches the game only through the listener set
        // above.
        cosClient.putObject(putObjectRequest);
    }

    /**
     * Expects downloadURl, savePath and functionType; reports through OnCosDownloadProgress,
     * OnCosDownloadSuccess, OnCosDownloadFailed and OnCosDownloadCancel.
     */
    @Override
    public void CosDownload(String msg) {
        String downloadURl = "";
        String localPath = "";
        int functionType = 0;

        try {
            JSONObject jsonObject = new JSONObject(msg);
            // Key names must match exactly, including the casing of downloadURl; the local
            // destination is read from the savePath key.
            downloadURl = jsonObject.getString("downloadURl");
            localPath = jsonObject.getString("savePath");
            functionType = jsonObject.getInt("functionType");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        COSClient cosClient = GetCosClientByFunType(functionType);

        // Downloads are addressed by URL and local path rather than by bucket and cosPath, though
        // functionType still selects the client.
        GetObjectRequest getObjectRequest = new GetObjectRequest(downloadURl, localPath);
        // The signature is set to null here; the download JSON has no sign key.
        getObjectRequest.setSign(null);
        final int funType = functionType;
        getObjectRequest.setListener(new IDownloadTaskListener() {
            @Override
            public void onProgress(COSRequest cosRequest, long currentSize, long totalSize) {
                // Same percentage formula as upload, e.g. 1 of 3 bytes gives 33, but without the
                // log line.
                float progress = totalSize > 0 ? (float) currentSize / totalSize : 0f;
                progress = progress * 100;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("progress", (int)progress);
                    jsonObject.put("functionType", funType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("AndroidHelper", "OnCosDownloadProgress", jsonObject.toString());
            }

            @Override
            public void onSuccess(COSRequest cosRequest, COSResult cosResult) {
                // Download success sends only code and msg, with no URL fields, unlike upload
                // success.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", cosResult.code);
                    jsonObject.put("msg", cosResult.msg);
                    jsonObject.put("functionType", funType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("AndroidHelper", "OnCosDownloadSuccess", jsonObject.toString());
            }

            @Override
            public void onFailed(COSRequest cosRequest, COSResult cosResult) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", cosResult.code);
                    jsonObject.put("msg", cosResult.msg);
                    jsonObject.put("functionType", funType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("AndroidHelper", "OnCosDownloadFailed", jsonObject.toString());
            }

            @Override
            public void onCancel(COSRequest cosRequest, COSResult cosResult) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", cosResult.code);
                    jsonObject.put("msg", cosResult.msg);
                    jsonObject.put("functionType", funType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("AndroidHelper", "OnCosDownloadCancel", jsonObject.toString());
            }
        });

        cosClient.getObject(getObjectRequest);
    }

    /**
     * Expects bucket, cosPath, onceSign and functionType; replies are OnCosDeleteFileSuccess or
     * OnCosDeleteFileFailed only.
     */
    @Override
    public void CosDeleteFile(String msg) {
        String bucket = "";
        String cosPath = "";
        String sign = "";
        int functionType = 0;

        try {
            JSONObject jsonObject = new JSONObject(msg);
            bucket = jsonObject.getString("bucket");
            cosPath = jsonObject.getString("cosPath");
            // Delete takes its signature from onceSign rather than the sign key used by upload and
            // create-dir.
            sign = jsonObject.getString("onceSign");
            functionType = jsonObject.getInt("functionType");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        COSClient cosClient = GetCosClientByFunType(functionType);

        DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest();
        deleteObjectRequest.setBucket(bucket);
        deleteObjectRequest.setCosPath(cosPath);
        deleteObjectRequest.setSign(sign);
        final int funType = functionType;
        // ICmdTaskListener carries only success and failure here, so delete never sends progress
        // or cancel messages.
        deleteObjectRequest.setListener(new ICmdTaskListener() {
            @Override
            public void onSuccess(COSRequest cosRequest, COSResult cosResult) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", cosResult.code);
                    jsonObject.put("msg", cosResult.msg);
                    jsonObject.put("functionType", funType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("AndroidHelper", "OnCosDeleteFileSuccess", jsonObject.toString());
            }

            @Override
            public void onFailed(COSRequest cosRequest, COSResult cosResult) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", cosResult.code);
                    jsonObject.put("msg", cosResult.msg);
                    jsonObject.put("functionType", funType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("AndroidHelper", "OnCosDeleteFileFailed", jsonObject.toString());
            }
        });

        cosClient.deleteObject(deleteObjectRequest);
    }

    /**
     * Expects bucket, cosPath, bizAttr, sign and functionType; replies are OnCosCreateDirSuccess
     * or OnCosCreateDirFailed.
     */
    @Override
    public void CosCreateDir(String msg) {
        String bucket = "";
        String cosPath = "";
        String bizAttr = "";
        String sign = "";
        int functionType = 0;

        try {
            JSONObject jsonObject = new JSONObject(msg);
            bucket = jsonObject.getString("bucket");
            cosPath = jsonObject.getString("cosPath");
            // bizAttr is read before sign and functionType, so if it is missing, those two keep
            // their defaults and the request goes to mCos with an empty sign.
            bizAttr = jsonObject.getString("bizAttr");
            sign = jsonObject.getString("sign");
            functionType = jsonObject.getInt("functionType");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        COSClient cosClient = GetCosClientByFunType(functionType);

        CreateDirRequest createDirRequest = new CreateDirRequest();
        createDirRequest.setBucket(bucket);
        createDirRequest.setCosPath(cosPath);
        createDirRequest.setBizAttr(bizAttr);
        createDirRequest.setSign(sign);
        final int funType = functionType;
        createDirRequest.setListener(new ICmdTaskListener() {
            @Override
            public void onSuccess(COSRequest cosRequest, COSResult cosResult) {
                // The cast to CreateDirResult exposes ctime, which only the create-dir success
                // reply includes.
                CreateDirResult result = (CreateDirResult)cosResult;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", result.code);
                    jsonObject.put("msg", result.msg);
                    jsonObject.put("ctime", result.ctime);
                    jsonObject.put("functionType", funType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("AndroidHelper", "OnCosCreateDirSuccess", jsonObject.toString());
            }

            @Override
            public void onFailed(COSRequest cosRequest, COSResult cosResult) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", cosResult.code);
                    jsonObject.put("msg", cosResult.msg);
                    jsonObject.put("functionType", funType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("AndroidHelper", "OnCosCreateDirFailed", jsonObject.toString());
            }
        });

        cosClient.createDir(createDirRequest);
    }

    /**
     * Expects bucket, cosPath, onceSign and functionType; replies are OnCosDeleteDirSuccess or
     * OnCosDeleteDirFailed.
     */
    @Override
    public void CosDeleteDir(String msg) {
        String bucket = "";
        String cosPath = "";
        String sign = "";
        int functionType = 0;

        try {
            JSONObject jsonObject = new JSONObject(msg);
            bucket = jsonObject.getString("bucket");
            cosPath = jsonObject.getString("cosPath");
            // Like file deletion, directory removal reads its signature from onceSign.
            sign = jsonObject.getString("onceSign");
            functionType = jsonObject.getInt("functionType");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        COSClient cosClient = GetCosClientByFunType(functionType);

        // Uses the empty-directory removal request, routed through the client chosen by
        // functionType like every other operation.
        RemoveEmptyDirRequest removeEmptyDirRequest = new RemoveEmptyDirRequest();
        removeEmptyDirRequest.setBucket(bucket);
        removeEmptyDirRequest.setCosPath(cosPath);
        removeEmptyDirRequest.setSign(sign);
        final int funType = functionType;
        removeEmptyDirRequest.setListener(new ICmdTaskListener() {
            @Override
            public void onSuccess(COSRequest cosRequest, COSResult cosResult) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", cosResult.code);
                    jsonObject.put("msg", cosResult.msg);
                    jsonObject.put("functionType", funType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("AndroidHelper", "OnCosDeleteDirSuccess", jsonObject.toString());
            }

            @Override
            public void onFailed(COSRequest cosRequest, COSResult cosResult) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", cosResult.code);
                    jsonObject.put("msg", cosResult.msg);
                    jsonObject.put("functionType", funType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UnityPlayer.UnitySendMessage("AndroidHelper", "OnCosDeleteDirFailed", jsonObject.toString());
            }
        });

        cosClient.removeEmptyDir(removeEmptyDirRequest);
    }
}
