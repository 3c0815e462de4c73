// Robolectric shadow for android.provider.DocumentsProvider: Robolectric's ContentResolver hands a provider the pre-O
// query(uri, projection, selection, args, sortOrder), which DocumentsProvider refuses; Android's resolver sends the
// Bundle form, so this routes the call there. Named in src/test/resources/robolectric.properties (shadows=).
package com.fenrara.app.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider extends ShadowContentProvider {

    @RealObject private DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return realProvider.query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
