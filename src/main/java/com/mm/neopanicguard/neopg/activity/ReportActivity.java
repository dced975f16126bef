/*
 * Builds a report from the category passed in the intent and lets the user add photos through the
 * system picker. The photos are kept as an ordered list of distinct content URIs. On send, onClick
 * checks for text or a photo and for a network, disables the button and starts the background
 * send. sendReport reads each photo fully into memory, re-encodes the decodable ones upright as
 * JPEG, posts the form through apiAction and passes the outcome to uploadReportShowResult, which
 * re-enables the button. A successful send closes the screen once its dialog is dismissed, while a
 * failure keeps the entered data for another try.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse;
import com.mm.neopanicguard.neopg.objects.ReportCategory;
import com.mm.neopanicguard.neopg.util.L;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The older report screen (settings reports == 1): the category picked on the reports grid
 * ("report_extra"), a text, any number of photos and an anonymous choice, sent as one multipart
 * POST to user_document with the fields category, text, anonymous ("1"/"0"), latitude and
 * longitude (the last known fix, when there is one) and one "file" part per photo.
 * ReportActivity_ binds the views, routes the clicks of report_add_image, report_send and
 * anonymous_ll to onClick, runs sendReport in the background and the dialogs on the UI thread.
 */
public class ReportActivity extends BaseActivity {

    public static final String REPORT_EXTRA = "report_extra";
    /**
     * Matched in onActivityResult to tell the picker's result from other results.
     */
    private static final int REQUEST_PICK_IMAGES = 4101;
    /** Photos are re-encoded as JPEG at this quality, after turning them upright. */
    private static final int JPEG_QUALITY = 85;

    TextView reportName;
    ImageButton reportAddImage;
    TextView reportImageCount;
    EditText reportEdit;
    CheckBox isAnonymous;

    /**
     * Null when the intent lacks the extra; the title is then left unset and the category field is
     * sent empty.
     */
    private ReportCategory category;
    /**
     * Read only at send time, so each URI must still be readable when the report goes out.
     */
    private final List<Uri> images = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView so that the title is at hand once the views are bound.
        category = (ReportCategory) getIntent().getSerializableExtra(REPORT_EXTRA);
        setContentView(R.layout.activity_report);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (category != null) {
                getSupportActionBar().setTitle(category.title);
            }
        }
        if (reportName != null && category != null) {
            reportName.setText(category.title);
        }
        // Hides the count while no photo has been added.
        showImageCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shake detection runs only while this screen is in front; onPause stops it again.
        if (Session.PROFILE_SHAKE_TO_ACTIVATE) {
            startAccelerometerTracking(false);
        }
    }

    @Override
    protected void onPause() {
        stopAccelerometerTracking();
        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.report_add_image) {
            pickImages();
        } else if (id == R.id.anonymous_ll) {
            // A tap anywhere on the row toggles the checkbox.
            if (isAnonymous != null) {
                isAnonymous.setChecked(!isAnonymous.isChecked());
            }
        } else if (id == R.id.report_send) {
            // Text made only of whitespace counts as empty, so a report needs real text or at
            // least one photo.
            String text = reportEdit != null ? reportEdit.getText().toString().trim() : "";
            if (TextUtils.isEmpty(text) && images.isEmpty()) {
                showErrorDialog(getString(R.string.report_empty));
                return;
            }
            if (!isNetworkAvailable()) {
                showErrorDialog(getString(R.string.report_no_network));
                return;
            }
            // Stays disabled until uploadReportShowResult re-enables it, so a second tap cannot
            // start a second send.
            view.setEnabled(false);
            showProgressDialog();
            sendReport();
        }
    }

    private void pickImages() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Asks for several images at once; they come back in ClipData, while pickers that allow
        // one give it in getData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.report_add_photo)), REQUEST_PICK_IMAGES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or another request's result leaves the list unchanged.
        if (requestCode != REQUEST_PICK_IMAGES || resultCode != RESULT_OK || data == null) {
            return;
        }
        // For example, choosing three photos gives a clip of three items, each added unless it is
        // already in the list, so the count can grow by fewer than three.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                addImage(clip.getItemAt(i).getUri());
            }
        } else {
            addImage(data.getData());
        }
        showImageCount();
    }

    private void addImage(Uri uri) {
        // Picking the same photo twice keeps it once, so the count shows distinct photos.
        if (uri != null && !images.contains(uri)) {
            images.add(uri);
        }
    }

    private void showImageCount() {
        if (reportImageCount == null) {
            return;
        }
        reportImageCount.setText(String.valueOf(images.size()));
        reportImageCount.setVisibility(images.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs in the background (ReportActivity_): builds the form, posts it and hands the outcome to
     * uploadReportShowResult. Views are only read here, never changed.
     */
    void sendReport() {
        MultiValueMap<String, Object> data = new LinkedMultiValueMap<>();
        // A missing category or title sends an empty string rather than leaving the field out.
        data.add("category", category != null && category.title != null ? category.title : "");
        data.add("text", reportEdit != null ? reportEdit.getText().toString().trim() : "");
        data.add("anonymous", isAnonymous != null && isAnonymous.isChecked() ? "1" : "0");
        Location location = Session.lastLocation;
        // Without a known fix, the form carries no latitude or longitude field at all.
        if (location != null) {
            data.add("latitude", String.valueOf(location.getLatitude()));
            data.add("longitude", String.valueOf(location.getLongitude()));
        }
        try {
            // Each photo becomes its own part under the repeated key "file"; index i gives the
            // fallback name report_(i+1), e.g. report_1 for the first.
            for (int i = 0; i < images.size(); i++) {
                data.add("file", imagePart(images.get(i), i));
            }
        } catch (IOException e) {
            L.e("Report photo unreadable", e);
            hideProgressDialog();
            uploadReportShowResult(false, getString(R.string.report_photo_unreadable));
            return;
        }

        DefaultJsonResponse response;
        try {
            // A runtime failure of the REST call is handled like an unsuccessful response.
            response = apiAction.sendReport(data);
        } catch (RuntimeException e) {
            L.e("Report not sent", e);
            response = null;
        }
        hideProgressDialog();
        // A null response or a failed one shows the server's error text when there is one,
        // otherwise a generic message.
        if (response != null && response.isSuccess()) {
            uploadReportShowResult(true, getString(R.string.report_sent));
        } else {
            String error = response != null ? response.flatError() : null;
            uploadReportShowResult(false, TextUtils.isEmpty(error) ? getString(R.string.report_send_failed) : error);
        }
    }

    /**
     * One photo as a file part: a picture is turned upright from its EXIF orientation and sent as
     * JPEG; anything that does not decode goes as read, under its own name.
     */
    private ByteArrayResource imagePart(Uri uri, int index) throws IOException {
        byte[] bytes = readAll(uri);
        String name = displayName(uri, "report_" + (index + 1));
        // decodeByteArray gives null for data it cannot decode as an image; such a file is then
        // sent unchanged under its own name.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null) {
            // The decoded bitmap no longer holds the EXIF data, so the orientation is read from
            // the URI again.
            Bitmap upright = rotateBitmap(bitmap, exifOrientation(uri));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            upright.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            bytes = out.toByteArray();
            int dot = name.lastIndexOf('.');
            // The extension is changed to match the JPEG content: "photo.png" becomes "photo.jpg".
            // In ".hidden" the dot sits at position 0, so the whole name is kept and gives
            // ".hidden.jpg".
            name = (dot > 0 ? name.substring(0, dot) : name) + ".jpg";
        }
        final String filename = name;
        // ByteArrayResource has no filename of its own; overriding it gives the part the name
        // worked out above.
        return new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return filename;
            }
        };
    }

    private byte[] readAll(Uri uri) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // A provider can return a null stream; that becomes an IOException, so the send stops
            // with the unreadable-photo message.
            if (in == null) {
                throw new IOException("No data at " + uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 8192-byte chunks until the end of the stream, so the whole file is held in
            // memory.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private int exifOrientation(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in != null) {
                return new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
            }
        } catch (IOException | RuntimeException e) {
            L.d("No EXIF orientation for " + uri);
        }
        return ExifInterface.ORIENTATION_UNDEFINED;
    }

    private String displayName(Uri uri, String fallback) {
        // Asks the provider for a display name; without one, the last path segment is used, and
        // then the given fallback.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            L.d("No display name for " + uri);
        }
        String last = uri.getLastPathSegment();
        return TextUtils.isEmpty(last) ? fallback : last;
    }

    /**
     * Shows the outcome of a send. isOuter: the report went out to the server, so the screen
     * closes once the user has read the message; otherwise the user stays to retry.
     */
    public void uploadReportShowResult(boolean isOuter, String uploadReportResult) {
        View send = findViewById(R.id.report_send);
        if (send != null) {
            send.setEnabled(true);
        }
        // The button is re-enabled first; a closing screen shows no dialog, since the dialog could
        // not be attached.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(uploadReportResult)
                .setPositiveButton(R.string.ok, null);
        if (isOuter) {
            // Not cancellable, so after a success the screen closes only through OK, whose
            // dismissal calls finish.
            builder.setCancelable(false).setOnDismissListener(dialog -> finish());
        }
        builder.show();
    }

    /**
     * bitmap turned as its EXIF orientation says, so it shows upright; a normal or unknown
     * orientation gives bitmap itself.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        // Each case builds the matrix that undoes the stored orientation; e.g. ROTATE_90 turns the
        // image 90 degrees clockwise so it shows upright.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A 180-degree turn followed by a horizontal mirror amounts to a vertical mirror.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                // NORMAL, UNDEFINED and any other value return the same bitmap object without
                // copying it.
                return bitmap;
        }
        try {
            // filter=true smooths the turned pixels; for 90 and 270 degrees the new bitmap's width
            // and height are swapped.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            L.e("No memory to turn the photo", e);
            return bitmap;
        }
    }
}
