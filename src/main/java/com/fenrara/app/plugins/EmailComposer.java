/*
 * Gives the web layer two native actions. composeEmail builds a send intent with recipients,
 * subject, body and attachments, then shows it in a chooser narrowed to mail apps. viewFile opens
 * a single file with a viewer app. Both turn raw paths and file: URIs into FileProvider content
 * URIs through resolveShareableUri and grant read access so the receiving app can open them. Each
 * call resolves as soon as the activity starts, not when the user finishes.
 */
package com.fenrara.app.plugins;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "EmailComposer")
public class EmailComposer extends Plugin {

    /**
     * Builds a chooser limited to apps that handle mailto:, or a plain chooser when none are found.
     */
    private android.content.Intent buildMailOnlyChooser(android.content.Context context, android.content.Intent send, String chooserTitle) {
        // This bare mailto: intent is used only to find apps that handle email. The share intent
        // is then copied once per such app, with its package fixed to that app.
        android.content.Intent mailTo = new android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:"));
        java.util.List<android.content.pm.ResolveInfo> mailApps = context.getPackageManager().queryIntentActivities(mailTo, 0);

        java.util.ArrayList<android.content.Intent> extraIntents = new java.util.ArrayList<>();
        for (android.content.pm.ResolveInfo app : mailApps) {
            android.content.Intent intent = new android.content.Intent(send);
            intent.setPackage(app.activityInfo.packageName);
            extraIntents.add(intent);
        }

        if (extraIntents.isEmpty()) {
            // When no mail app is found, this falls back to a chooser over every app that accepts
            // the message/rfc822 send intent.
            return android.content.Intent.createChooser(send, chooserTitle);
        }

        // The first pinned intent becomes the chooser's target, and the rest are offered as extra
        // entries. With mail apps A, B and C, A is the target and B and C go into
        // EXTRA_INITIAL_INTENTS, so only those three are listed.
        android.content.Intent chooser = android.content.Intent.createChooser(extraIntents.remove(0), chooserTitle);
        chooser.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new android.os.Parcelable[0]));
        return chooser;
    }

    private android.net.Uri resolveShareableUri(android.content.Context context, String uriString) {
        android.net.Uri uri = android.net.Uri.parse(uriString);
        String scheme = uri.getScheme();

        // A string without a scheme is treated as a raw file path, while a file: URI contributes
        // only its path part. Either way the file must lie inside a path configured for this
        // FileProvider authority, or getUriForFile throws and the calling method rejects.
        if (scheme == null || "file".equals(scheme)) {
            java.io.File file = new java.io.File(scheme != null ? uri.getPath() : uriString);
            String authority = context.getPackageName() + ".fileprovider";
            return FileProvider.getUriForFile(context, authority, file);
        }

        // Other schemes, such as content:, are returned unchanged.
        return uri;
    }

    @PluginMethod
    public void composeEmail(PluginCall call) {
        String defaultText = "";
        org.json.JSONArray to = call.getArray("to");
        String subject = call.getString("subject", defaultText);
        String body = call.getString("body", defaultText);
        org.json.JSONArray attachments = call.getArray("attachments");

        if (to == null || to.length() == 0) {
            call.reject("No recipients provided");
            return;
        }

        android.content.Context context = getContext();
        try {
            java.util.ArrayList<String> recipients = new java.util.ArrayList<>();
            for (int i = 0; i < to.length(); i++) {
                recipients.add(to.getString(i));
            }

            java.util.ArrayList<android.net.Uri> streamUris = new java.util.ArrayList<>();
            if (attachments != null) {
                for (int i = 0; i < attachments.length(); i++) {
                    String path = attachments.getString(i);
                    // Empty attachment entries are skipped rather than failing the call.
                    if (path != null && !path.isEmpty()) {
                        android.net.Uri shareableUri = resolveShareableUri(context, path);
                        streamUris.add(shareableUri);
                    }
                }
            }

            // More than one attachment needs ACTION_SEND_MULTIPLE, which expects EXTRA_STREAM as a
            // list. A single attachment uses ACTION_SEND with one Uri.
            android.content.Intent send = new android.content.Intent(
                streamUris.size() > 1 ? android.content.Intent.ACTION_SEND_MULTIPLE : android.content.Intent.ACTION_SEND
            );
            send.setType("message/rfc822");
            send.putExtra(android.content.Intent.EXTRA_EMAIL, recipients.toArray(new String[0]));
            send.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            send.putExtra(android.content.Intent.EXTRA_TEXT, body);

            if (streamUris.size() == 1) {
                send.putExtra(android.content.Intent.EXTRA_STREAM, streamUris.get(0));
            } else if (streamUris.size() > 1) {
                send.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, streamUris);
            }

            // Lets the chosen app read the FileProvider URIs attached as streams.
            send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            android.content.Intent chooser = buildMailOnlyChooser(context, send, "Send report via");
            // NEW_TASK lets startActivity work even when the context is not an Activity.
            chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);

            com.getcapacitor.JSObject result = new com.getcapacitor.JSObject();
            result.put("launched", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to launch email composer: " + e.getMessage());
        }
    }

    @PluginMethod
    public void viewFile(PluginCall call) {
        String uriString = call.getString("uri");
        String mimeType = call.getString("mimeType", "application/pdf");
        if (uriString == null || uriString.isEmpty()) {
            call.reject("No file uri provided");
            return;
        }

        android.content.Context context = getContext();
        try {
            android.net.Uri fileUri = resolveShareableUri(context, uriString);
            android.content.Intent view = new android.content.Intent(android.content.Intent.ACTION_VIEW);
            view.setDataAndType(fileUri, mimeType);
            view.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            view.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(view);

            com.getcapacitor.JSObject result = new com.getcapacitor.JSObject();
            result.put("opened", true);
            call.resolve(result);
        } catch (Exception e) {
            // Any failure, including having no installed viewer for the MIME type, is reported
            // with this message.
            call.reject("No app available to view this file: " + e.getMessage());
        }
    }
}
