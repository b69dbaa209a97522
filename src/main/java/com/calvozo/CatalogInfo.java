/*
 * Shows one catalog. onCreate finds the views, sets up the handlers and calls getCatalog, whose
 * network callback fills the header texts, the header image and productModelsArray, the list the
 * grid adapter displays. The download, share and select-all handlers all read that one list, so
 * they have nothing to act on until the response has been parsed. Downloading and image sharing
 * fetch each image as a Bitmap with Glide, write it through saveImage under the public Pictures
 * directory, and count the results in imageLocation to tell when every image is in. The download
 * and both share handlers first check the storage permission and request it if it is missing.
 */
package com.calvozo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calvozo.adapter.ProductAdapter;
import com.calvozo.model.ProductModel;
import com.calvozo.request.Urls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogInfo extends AppCompatActivity {
    RecyclerView categoryList;
    AlertDialog alert;
    GridLayoutManager gridLayoutManager;
    ProductAdapter productAdapter;
    ProgressDialog progressRing;
    /**
     * The one list instance handed to productAdapter. getCatalog appends to it and every handler
     * reads it, so it has to be filled in place rather than replaced by a new list.
     */
    ArrayList<ProductModel> productModelsArray;
    /**
     * URLs of the products marked checked, collected by the image-share handler. Its size is the
     * count that imageLocation must reach before the share starts.
     */
    ArrayList<String> imageUrlSelect;
    /**
     * Results of the current download or share: plain path Uris for downloads and FileProvider
     * content Uris for shares. Each handler clears it first and compares its size with the number
     * of images it asked for.
     */
    ArrayList<Uri> imageLocation;
    ImageView img;
    /**
     * smsNumber and shareBody start empty so the inquiry and text-share handlers can read them
     * before getCatalog has answered. catalog_name stays null until then.
     */
    String catalogId, baseUrl,catalog_name, smsNumber = "", shareBody = "";
    TextView title, price, stock, fabric;
    CheckBox selectAllImg;
    Button download_btn, share_bt, share_details;
    FloatingActionButton whatsAppInq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        imageLocation = new ArrayList<>();
        Intent intent = getIntent();
        // catalogId is taken from the starting Intent's "id" extra. It is used both in the request
        // URL and in the name of the folder each saved image goes into.
        catalogId = intent.getStringExtra("id");
        img = findViewById(R.id.img);
        title = findViewById(R.id.title);
        price = findViewById(R.id.price);
        stock = findViewById(R.id.stock);
        fabric = findViewById(R.id.fabric);
        download_btn = findViewById(R.id.download_btn);
        share_details = findViewById(R.id.share_details);
        share_bt = findViewById(R.id.share_bt);
        selectAllImg = findViewById(R.id.selectAllImg);
        whatsAppInq = findViewById(R.id.whatsAppInq);
        categoryList = findViewById(R.id.categoryList);
        // Two-column vertical grid; the adapter receives the same list instance that getCatalog
        // later fills.
        gridLayoutManager = new GridLayoutManager(getApplicationContext(), 2, LinearLayoutManager.VERTICAL, false);
        categoryList.setLayoutManager(gridLayoutManager);
        // 16 is passed as raw pixels, not dp, so the gap's physical size depends on the screen
        // density.
        int spaceInPixels = 16;
        SpacesItemDecoration spacesItemDecoration = new SpacesItemDecoration(spaceInPixels);
        categoryList.addItemDecoration(spacesItemDecoration);
        categoryList.setNestedScrollingEnabled(false);
        productModelsArray = new ArrayList<>();
        imageUrlSelect = new ArrayList<>();
        productAdapter = new ProductAdapter(CatalogInfo.this, productModelsArray, CatalogInfo.this);
        categoryList.setAdapter(productAdapter);
        download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When permission is still missing this only triggers the request, and the user
                // has to tap again after granting it. Before the catalog has come there is nothing
                // to download.
                if (isStoragePermissionGranted() && productModelsArray.size() > 0) {
                    // showProgress puts a new non-cancelable dialog into progressRing, and the
                    // callbacks below dismiss that dialog.
                    showProgress();
                    // Cleared so the completion check below counts only this download's saved
                    // images.
                    imageLocation.clear();
                    for (int i = 0; i < productModelsArray.size(); i++) {
                        ProductModel productModel = productModelsArray.get(i);
                        // filename comes from the product's image field and becomes the file name
                        // inside the catalog folder. url is the address Glide fetches.
                        final String filename = productModel.getImage();
                        String url = productModel.getProductImage();
                        // Each image gets its own Glide request. Glide delivers target callbacks
                        // on the main thread, so imageLocation and progressRing are only touched
                        // from there.
                        RequestBuilder<Bitmap> requestBuilder = Glide
                                .with(CatalogInfo.this)
                                .asBitmap();
                        requestBuilder.load(url)
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        // The target path is Pictures + "/happy_fashion/Catalog_"
                                        // + catalogId + "/" + filename. For example, catalogId "7"
                                        // and filename "a.jpg" give
                                        // <Pictures>/happy_fashion/Catalog_7/a.jpg.
                                        String savedPath = saveImage(resource, filename, "/happy_fashion/Catalog_" + catalogId);
                                        if (savedPath == null) {
                                            // A failed save goes through the same branch as a
                                            // failed fetch, so the dialog is closed and the
                                            // failure toast shown either way.
                                            onLoadFailed(null);
                                            return;
                                        }
                                        Log.e("SavedPath", savedPath);
                                        // Uri.parse of a bare path gives a Uri with no scheme.
                                        // These entries are only counted here and are never passed
                                        // to another app.
                                        imageLocation.add(Uri.parse(savedPath));
                                        // The dialog is dismissed and the toast shown once every
                                        // image is saved, in whatever order they arrive.
                                        if (imageLocation.size() == productModelsArray.size()) {
                                            Log.e("download", "download comlete");
                                            progressRing.dismiss();
                                            Toast.makeText(CatalogInfo.this, "Download Complete", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        // An image that can't be fetched or saved ends the download.
                                        progressRing.dismiss();
                                        Toast.makeText(CatalogInfo.this, "Download Failed", Toast.LENGTH_LONG).show();
                                    }
                                });
                    }

                }
            }
        });
        share_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isStoragePermissionGranted()) {
                    if (productModelsArray.size() > 0) {
                        // Both lists are cleared so that sizes left over from an earlier download
                        // or share can't satisfy this share's completion check.
                        imageUrlSelect.clear();
                        imageLocation.clear();
                        // imageNames runs parallel to imageUrlSelect: entry j of one belongs with
                        // entry j of the other, which is how each callback gets its file name.
                        final ArrayList<String> imageNames = new ArrayList<>();
                        for (int i = 0; i < productModelsArray.size(); i++) {
                            ProductModel productModel = productModelsArray.get(i);
                            if (productModel.isChecked()) {
                                imageUrlSelect.add(productModel.getProductImage());
                                imageNames.add(productModel.getImage());
                            }
                        }
                        if (imageUrlSelect.size() > 0) {
                            for (int j = 0; j < imageUrlSelect.size(); j++) {
                                final String filename = imageNames.get(j);
                                String url = imageUrlSelect.get(j);
                                RequestBuilder<Bitmap> requestBuilder = Glide
                                        .with(CatalogInfo.this)
                                        .asBitmap();
                                requestBuilder.load(url).
                                        into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                                // Images are written to the same folder the download
                                                // uses; FileOutputStream overwrites any existing
                                                // file of that name.
                                                String savedPath = saveImage(resource, filename, "/happy_fashion/Catalog_" + catalogId);
                                                if (savedPath == null) {
                                                    onLoadFailed(null);
                                                    return;
                                                }
                                                Log.e("SavedPath", savedPath);
                                                File imageFileToShare = new File(savedPath);
                                                // getUriForFile turns the saved file into a content
                                                // Uri under the "com.calvozo.fileprovider"
                                                // authority. It throws if the authority or the path
                                                // is not covered by the app's FileProvider
                                                // configuration. The read-grant flag set below lets
                                                // the receiving app open these Uris.
                                                Uri imageUri = FileProvider.getUriForFile(CatalogInfo.this, "com.calvozo.fileprovider", imageFileToShare);
                                                // The caption is the catalog title taken from the
                                                // header view, not the seo_desc text held in the
                                                // shareBody field.
                                                String shareBody = title.getText().toString();
                                                imageLocation.add(imageUri);
                                                // The share is started once every selected image
                                                // has arrived, in whatever order they come.
                                                if (imageLocation.size() == imageUrlSelect.size()) {
                                                    Intent intent = new Intent();
                                                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                                    // Limiting the intent to the WhatsApp package means
                                                    // no chooser is shown. If that app is missing,
                                                    // startActivity throws ActivityNotFoundException,
                                                    // which is caught below.
                                                    intent.setPackage("com.whatsapp");
                                                    intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageLocation);
                                                    // Every stream is declared image/jpeg, which matches
                                                    // the JPEG format saveImage writes.
                                                    intent.setType("image/jpeg");
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    try {
                                                        startActivity(intent);
                                                    } catch (ActivityNotFoundException ex) {
                                                        Toast.makeText(CatalogInfo.this, "Kindly install whatsapp first", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                                // A selected image that can't be fetched or saved
                                                // is not shared, and nor are the others.
                                                Toast.makeText(CatalogInfo.this, "Share Failed", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        } else {
                            // Reached when the catalog is loaded but no product is marked checked.
                            Toast.makeText(CatalogInfo.this, "Select Image to share", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        share_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gated, like the other handlers, on the storage permission and on a loaded
                // catalog. Without the permission, a tap only triggers the request.
                if (isStoragePermissionGranted()) {
                    if (productModelsArray.size() > 0) {
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                        // shareBody holds the catalog's seo_desc text as parsed by getCatalog.
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        // The chooser lets the user pick any app that accepts plain text, and the
                        // app name is used as its title.
                        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.app_name)));
                    }
                }
            }
        });
        // Sets every loaded product's checked flag to the box's state and refreshes the whole
        // adapter, so each cell redraws with the new state.
        selectAllImg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                for (int i = 0; i < productModelsArray.size(); i++) {
                    ProductModel productModel = productModelsArray.get(i);
                    productModel.setChecked(b);
                }
                productAdapter.notifyDataSetChanged();
            }
        });
        whatsAppInq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // smsNumber stays empty until getCatalog parses the "whatsApp" field, so a tap
                // before then does nothing.
                if(smsNumber.length()>0){
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.setPackage("com.whatsapp");
                    i.putExtra(Intent.EXTRA_TEXT, "Hi, Please provide information for portfolio:- "+catalog_name);
                    i.putExtra("jid", smsNumber+"@s.whatsapp.net");
                    PackageManager packageManager = getPackageManager();
                    // resolveActivity returns null when no activity in that package handles the
                    // intent, so a toast is shown instead of starting it.
                    if (i.resolveActivity(packageManager) == null) {
                        Toast.makeText(CatalogInfo.this, "Whatsapp not installed.", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        startActivity(i);
                    }
                }
            }
        });

        // getCatalog only enqueues the request, so onCreate returns before any data arrives. The
        // catch exists only to satisfy getCatalog's declared throws clause.
        try {
            getCatalog();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Gives every cell mSpace pixels on the left, right and bottom, and top space only to adapter
     * position 0. In the two-column grid, neighbouring cells end up 32 px apart (16 right plus 16
     * left), while the outer edges get 16.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private final int mSpace;

        public SpacesItemDecoration(int space) {
            this.mSpace = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = mSpace;
            outRect.right = mSpace;
            outRect.bottom = mSpace;
            // getChildAdapterPosition returns -1 for a view being removed, so such a view gets no
            // top space.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = mSpace;
            }
        }
    }

    /**
     * Indeterminate dialog with the app name as its title. Making it non-cancelable means only the
     * download callbacks can close it.
     */
    private void showProgress() {
        progressRing = ProgressDialog.show(CatalogInfo.this, getResources().getString(R.string.app_name), "downloading images wait....", true);
        progressRing.setCancelable(false);
    }

    /**
     * Writes the bitmap as JPEG quality 100 into Pictures plus path, and returns the absolute file
     * path. It returns null if the directory can't be created, the name escapes it or the file
     * can't be written.
     */
    private String saveImage(Bitmap myBitmap, String fileName, String path) {
        Log.e("dir", path);
        // The Pictures directory and path are joined as strings. path starts with a slash, so this
        // yields <Pictures>/happy_fashion/Catalog_<id>.
        File wallpaperDirectory = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + path);
        // success stays true when the folder already exists, so only a failed mkdirs stops the
        // save before the file step.
        boolean success = true;
        if (!wallpaperDirectory.exists()) {
            // have the object build the directory structure, if needed.
            success = wallpaperDirectory.mkdirs();
        }
        if (success) {
            File f = new File(wallpaperDirectory, fileName);
            // The name comes from the server response. A name such as "../../x.jpg" resolves
            // outside the folder and is refused with null.
            if (!isInsideDirectory(wallpaperDirectory, f)) {
                return null;
            }
            String image = f.getAbsolutePath();
            try {
                FileOutputStream fo = new FileOutputStream(f);
                // 100 is the highest JPEG quality setting, so saved files keep the most detail at
                // the largest size.
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                fo.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            Log.e("path", image.toString());
            // The media scan is requested only after the file has been written successfully.
            galleryAddPic(image);
            return image;
        } else {
            return null;
        }
    }

    /**
     * Both paths are made canonical, which resolves "..", "." and symbolic links. The directory
     * gets a trailing separator so that a sibling such as Catalog_70/x.jpg does not count as
     * inside Catalog_7. An IOException is treated as outside.
     */
    private boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void galleryAddPic(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already held, or on API levels below 23.
     * Otherwise it starts the system request with request code 1 and returns false at once,
     * without waiting for the user's answer.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(CatalogInfo.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Fetches one catalog by catalogId and fills the header views and the product list.
     */
    public void getCatalog() throws IOException {
        // A new OkHttpClient is built per call. The request runs on OkHttp's background thread,
        // and both callbacks switch to the UI thread before touching views or fields the handlers
        // read.
        final OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Urls.catalog + catalogId)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CatalogInfo.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CatalogInfo.this, "Could not load the catalog", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The whole body is read on the background thread before switching to the UI
                // thread. onResponse also runs for HTTP error statuses, and such a body is parsed
                // like any other.
                final String mMessage = response.body().string();
                CatalogInfo.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any missing key throws JSONException and parsing stops there. Fields
                            // already assigned keep their new values, and if it fails before the
                            // loop, no grid rows are added.
                            JSONObject jsonObject = new JSONObject(mMessage);
                            smsNumber = jsonObject.getString("whatsApp");
                            JSONObject catalogDetail = jsonObject.getJSONObject("product");
                            shareBody = catalogDetail.getString("seo_desc");
                            JSONArray productImages = catalogDetail.getJSONArray("product_images");
                            baseUrl = jsonObject.getString("baseUrl");
                            catalog_name=catalogDetail.getString("catalog_name");
                            getSupportActionBar().setTitle(catalogDetail.getString("catalog_name"));
                            title.setText(catalogDetail.getString("catalog_name"));
                            price.setText("Rs. " + catalogDetail.getString("price"));
                            stock.setText("Stock :" + catalogDetail.getString("stock"));
                            fabric.setText("Fabric :" + catalogDetail.getString("fabric"));
                            // Each entry of product_images becomes one grid row, and entry 0 also
                            // fills the large header image. Every row gets the catalog's id as its
                            // product id and is told apart from the others by its image id.
                            for (int i = 0; i < productImages.length(); i++) {
                                JSONObject jsonObjectImage = productImages.getJSONObject(i);
                                if (i == 0) {
                                    Glide.with(CatalogInfo.this)
                                            .load(jsonObjectImage.getString("url"))
                                            .into(img);
                                }
                                ProductModel productModel = new ProductModel();
                                productModel.setProductId(catalogDetail.getInt("id"));
                                productModel.setImage_id(jsonObjectImage.getInt("id"));
                                productModel.setProductName(jsonObjectImage.getString("title"));
                                productModel.setProductImage(jsonObjectImage.getString("url"));
                                productModel.setImage(jsonObjectImage.getString("image"));
                                productModel.setProductPrice(jsonObjectImage.getString("price"));
                                productModel.setInCatalog(1);
                                // Rows are appended, not replaced. getCatalog is called once from
                                // onCreate, so the list holds one catalog's images.
                                productModelsArray.add(productModel);
                            }
                            // A single refresh after the loop redraws all the new rows at once.
                            productAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow enabled in onCreate, finishes the activity.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
