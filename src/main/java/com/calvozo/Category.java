/*
 * Shows the products of one category in a two-column staggered grid and loads them in pages of
 * limit items. getCategory requests page currentPage with filterLink appended, then on the UI
 * thread appends the parsed products to the list the adapter shows and takes paging state from the
 * reply. The scroll listener asks for the next page once the last rows come into view. A filter
 * chosen in FilterCatalog clears the list and restarts from page 1, and each callback compares the
 * filter its request carried with filterLink so that replies for a replaced filter are ignored.
 */
package com.calvozo;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.calvozo.adapter.ProductAdapter;
import com.calvozo.model.ProductModel;
import com.calvozo.request.Urls;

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

public class Category extends AppCompatActivity {

    RecyclerView categoryList;
    ProductAdapter productAdapter;
    GridLayoutManager gridLayoutManager;
    FloatingActionButton filterIcon;
    ArrayList<ProductModel> productModelsArray;
    /**
     * Guards paging: set false once a load is triggered and back to true only after the response
     * is parsed or the request fails, so scrolling can't fire duplicate requests.
     */
    private boolean loading = true;
    /**
     * pastVisibleItems holds the highest last-visible position, not a count. currentPage is bumped
     * before a scroll load and then overwritten with the server's paging.currentPage; limit is
     * sent as the page size.
     */
    int pastVisibleItems, visibleItemCount, totalItemCount, currentPage = 1, limit = 20;
    /**
     * Declared as the general type and cast to StaggeredGridLayoutManager in the scroll listener,
     * so those casts depend on the manager set in onCreate.
     */
    private RecyclerView.LayoutManager layoutManager;
    /**
     * filterLink is "" for the unfiltered list and "&filter=<json>" once a filter is chosen. It is
     * both appended to the URL and used to recognise stale replies.
     */
    String filterLink = "", categoryId;
    /**
     * nextPage starts false, so scrolling before the first reply triggers no extra load.
     */
    boolean nextPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        getSupportActionBar().setTitle("Category");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        categoryId = getIntent().getStringExtra("id");
        categoryList = findViewById(R.id.categoryList);
        filterIcon = findViewById(R.id.filterIcon);
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        categoryList.setLayoutManager(layoutManager);
        productModelsArray = new ArrayList<>();
        productAdapter = new ProductAdapter(Category.this, productModelsArray, Category.this);
        categoryList.setAdapter(productAdapter);
        categoryList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With two spans, findLastVisibleItemPositions gives one position per column, and
                // the larger one is used. For example, 6 visible children, last positions {18,19}
                // and 20 items: 6 + 19 >= 20, so a load is triggered.
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
                ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
                pastVisibleItems = getLastVisibleItem(lastVisibleItemPositions);

                if (loading) {
                    Log.e("loadm", (visibleItemCount + pastVisibleItems) + "" + totalItemCount);
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        // loading is cleared even when nextPage is false. On the last page the
                        // scroll check therefore stays off until a later successful reply sets
                        // loading back to true.
                        loading = false;
                        if (nextPage) {
                            try {
                                // The page number is advanced before the request; pageFailed steps
                                // it back if that page doesn't arrive.
                                currentPage = currentPage + 1;
                                getCategory(filterLink);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        try {
            // The first load asks for page 1 with no filter.
            getCategory(filterLink);
        } catch (IOException e) {
            e.printStackTrace();
        }
        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Category.this, FilterCatalog.class);
                // onActivityResult does not check request code 10; it reads any result that isn't
                // RESULT_CANCELED as a filter answer.
                startActivityForResult(intent, 10);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("loe", requestCode + " " + resultCode);
        if (resultCode != RESULT_CANCELED) {
            try {
                // The chosen filters arrive as JSON array text in the "filterIndex" extra. An
                // empty array leaves the current list and filter unchanged.
                JSONArray filters = new JSONArray(data.getStringExtra("filterIndex"));
                if (filters.length() > 0) {
                    Log.e("activityreturn", filters.length() + " &filter=" + data.getStringExtra("filterIndex"));
                    // The old filter's rows are removed from view at once, before the new request
                    // goes out.
                    productModelsArray.clear();
                    productAdapter.notifyDataSetChanged();
                    try {
                        // The array text is appended as it is. For example, "[3,5]" gives
                        // filterLink "&filter=[3,5]".
                        filterLink = "&filter=" + data.getStringExtra("filterIndex");
                        // a new filter starts again from the first page, and scrolling loads no
                        // further page until that page's answer says there is one
                        currentPage = 1;
                        nextPage = false;
                        getCategory(filterLink);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void getCategory(final String filter) throws IOException {
        // For example, categoryId "4", page 2 and no filter request Urls.category +
        // "4?page=2&limit=20".
        final OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Urls.category + categoryId + "?page=" + currentPage + "&limit=" + limit + filter)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String mMessage = String.valueOf(e.getMessage());
                Log.w("failure Response", mMessage);
                Category.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failure belonging to a filter that has since been replaced is ignored,
                        // so it can't roll back the new filter's page counter.
                        if (filter.equals(filterLink)) {
                            pageFailed();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The whole body is read on the OkHttp thread before switching to the UI thread.
                final String mMessage = response.body().string();
                Category.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The answer for a filter that has since been replaced is dropped.
                        if (!filter.equals(filterLink)) {
                            return;
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(mMessage);
                            JSONArray jsonArray = jsonResponse.getJSONArray("products");
                            JSONObject jsonObjectPagination = jsonResponse.getJSONObject("paging");
                            // The server's paging values replace the local ones, so the next
                            // scroll load asks for the server's currentPage plus one.
                            nextPage = jsonObjectPagination.getBoolean("nextPage");
                            currentPage = jsonObjectPagination.getInt("currentPage");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                JSONArray productImages = jsonObject.getJSONArray("product_images");
                                // Only the first image of each product is used. A product with no
                                // images is shown without one.
                                JSONObject firstImage = productImages.length() > 0 ? (JSONObject) productImages.get(0) : new JSONObject();
                                ProductModel productModel = new ProductModel();
                                productModel.setProductId(jsonObject.getInt("id"));
                                productModel.setSlug(jsonObject.getString("slug"));
                                productModel.setProductName(jsonObject.getString("catalog_name"));
                                // optString on the empty object returns "", so a product with no
                                // images gets an empty image URL.
                                productModel.setProductImage(firstImage.optString("url"));
                                productModel.setStock(jsonObject.getString("stock"));
                                productModel.setProductPrice(jsonObject.getString("price"));
                                // Every product gets the same response-level whatsApp number.
                                productModel.setMobile(jsonResponse.getString("whatsApp"));
                                productModelsArray.add(productModel);
                            }
                            productAdapter.notifyDataSetChanged();
                            // Re-arms scroll-triggered loading after a successful parse.
                            loading = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that can't be parsed is handled like a network failure.
                            pageFailed();
                        }
                    }
                });

            }
        });
    }

    /**
     * A page that didn't come: the bump of a scroll load is undone and scrolling re-armed, so the
     * next scroll asks for that page again.
     */
    private void pageFailed() {
        // For example, if a scroll load of page 3 fails, currentPage goes back to 2 and the next
        // qualifying scroll asks for page 3 again.
        if (nextPage) {
            currentPage = currentPage - 1;
        }
        loading = true;
        Toast.makeText(Category.this, "Could not load catalogs", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the smallest position in the array, or 0 when the array is empty.
     */
    private int getFirstVisibleItem(int[] firstVisibleItemPositions) {
        int minSize = 0;
        if (firstVisibleItemPositions.length > 0) {
            minSize = firstVisibleItemPositions[0];
            for (int value : firstVisibleItemPositions) {
                if (value < minSize) {
                    minSize = value;
                }
            }
        }
        return minSize;
    }

    /**
     * Returns the largest position but never less than 0, so an array of all -1 (spans with no
     * visible item) gives 0.
     */
    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int value : lastVisibleItemPositions) {
            if (value > maxSize)
                maxSize = value;
        }
        return maxSize;
    }

}
