package unnamed;

import com.gemius.mobilemeter.rpc.model.RpcCall;
import com.gemius.mobilemeter.rpc.model.RpcResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class JsonRpcClient {
    private static final String TAG = "n7.RpcClient";

    private static final Gson GSON = new Gson();

    private final OkHttpClient mOkHttpClient;
    private final URL mUrl;
    private int mCurrentId;

    public JsonRpcClient(URL url) {
        this(new OkHttpClient(), url);
    }

    public JsonRpcClient(OkHttpClient okHttpClient, URL url) {
        mOkHttpClient = okHttpClient;
        mUrl = url;
    }

    public <T, R extends RpcResponse> R call(String procName, T params, Type responseType) throws IOException {
        RpcCall rpcCall = new RpcCall(String.valueOf(++mCurrentId), procName, params);
        final String body;
        try {
            body = GSON.toJson(rpcCall);
        } catch (JsonParseException e) {
            throw new IOException("Invalid request", e);
        }

        R result = null;
        Request request = new Request.Builder()
                .url(mUrl)
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        Call call = mOkHttpClient.newCall(request);
        ResponseBody responseBody = call.execute().body();

        if (responseBody != null) {
            String content = null;
            try {
                content = responseBody.string();
                result = GSON.fromJson(content, responseType);
            } catch (JsonParseException e) {
                throw new IOException("Invalid response: " + content, e);
            } finally {
                if (responseBody != null) {
                    responseBody.close();
                }
            }
        }

        return result;
    }

    private static String readAsString(InputStream inputStream) throws IOException {
        InputStreamReader reader = null;

        try {
            reader = new InputStreamReader(inputStream);
            return ObjectStore.readAll(reader);
        } finally {
            ObjectStore.closeQuietly(reader);
        }
    }
}
