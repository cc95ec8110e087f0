/*
 * Describes one server request and then sends it. Callers set the method and add parameters in the
 * order the server expects, then call getResult. getResult blocks on the calling thread, so it is
 * called off the main thread, as AdminReportActivity's task does. Parameters accumulate, so a
 * second getResult call resends the same list.
 */
package com.drariren.iranhdm.Tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One call to the server API: POSTs the parameters, in order, as p1..pn to defApi + "/" + method +
 * "/". With coded set, each parameter goes through Coding.getCoded and "coded" says so.
 */
public class ConnectToNet {
    private String method = "";
    private boolean coded = false;
    private final ArrayList<String> params = new ArrayList<>();

    public void setMethod(String method) {
        setMethod(method, false);
    }

    public void setMethod(String method, boolean coded) {
        this.method = method;
        this.coded = coded;
    }

    public void setParametrs(String param) {
        params.add(param);
    }

    public void setParametrs(long param) {
        params.add(String.valueOf(param));
    }

    /** The reply body, or "" when the request fails. */
    public String getResult() {
        HttpURLConnection connection = null;
        try {
            // For example, setMethod("adminReport", true) with the parameter "5" gives the body
            // "coded=1&p1=NQ%3D%3D". "NQ==" is the Base64 of "5", and URL encoding turns each "="
            // into "%3D".
            StringBuilder body = new StringBuilder("coded=" + (coded ? 1 : 0));
            for (int i = 0; i < params.size(); i++) {
                String value = coded ? Coding.getCoded(params.get(i)) : params.get(i);
                body.append("&p").append(i + 1).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            // The method sits between slashes, giving for example defApi + "/adminReport/".
            connection = (HttpURLConnection) new URL(Variables.defApi + "/" + method + "/").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Exceeding either timeout throws, so a request with no answer ends in "" after at
            // most these limits.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // getInputStream throws for an HTTP error status, so error replies also come back as
            // "".
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) reply.write(buffer, 0, n);
                return reply.toString("UTF-8");
            }
        } catch (Exception e) {
            ShowLog.show("ConnectToNet", method + ": " + e);
            return "";
        } finally {
            // Runs on success and on failure, so the connection is released on every path.
            if (connection != null) connection.disconnect();
        }
    }
}
