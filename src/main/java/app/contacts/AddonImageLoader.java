/*
 * Fetches an addon's image URL from the backend as soon as the object is built and shows the image
 * in the given view. The constructor stores the views and context, then starts the request at
 * once, so callers need no further call. The response callback parses the JSON reply and hands the
 * URL to the shared Universal Image Loader instance, then hides the progress and empty views. On
 * any failure those two views stay as they were.
 */
package app.contacts;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import app.callback.ResponseCallback;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;

public class AddonImageLoader {
    Context context;
    String addonId;
    View imageView;
    View progressView;
    View emptyView;
    public AddonImageLoader(String addonId,View imageView,Context context,View progressView,View emptyView){
        this.addonId = addonId;
        this.imageView = imageView;
        this.progressView = progressView;
        this.emptyView = emptyView;
        this.context = context;
        // The request starts here, so every field must already be set, because the callback later
        // reads imageView, progressView and emptyView.
        loadImage(addonId);
    }

    private void loadImage(String addonId){
        try{
            String url = "https://backend.example/api/addons/%s/image";
            // The addon id fills the single %s slot, and a null id is formatted as the text null.
            url = String.format(url,addonId);
            HttpRequest request = new HttpRequest(url , HttpRequest.HttpMethod.GET);
            ApiCall apiCall = new ApiCall(context, request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    showImage(response);
                }
            });
            apiCall.execute();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void showImage(HttpResponse response){
        // An unsuccessful response is ignored, leaving the progress and empty views visible.
        if(response.isSuccessful()){
            try{
                JSONObject body = new JSONObject(response.getMessage());
                JSONObject data = body.getJSONObject("data");
                String url = data.getString("image");
                ImageLoader imageLoader = ImageLoader.getInstance();
                // imageView must really be an ImageView. Any other View type throws
                // ClassCastException, which is caught below before the progress and empty views
                // are hidden.
                imageLoader.displayImage(url,(ImageView)imageView);
                progressView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
