/*
 * Holds a detected product identifier and offers a web search for it, plus a clipboard copy of the
 * identifier itself. getAllActions lists the search action when it is supported and then the copy
 * action, and there is no share action.
 */
package com.motorola.camera.detector.results.tidbit;

import android.app.SearchManager;
import android.content.ClipData;
import android.content.Intent;

import com.motorola.camera.CameraApp;
import com.motorola.camera.R;
import com.motorola.camera.detector.results.tidbit.actions.ClipboardAction;
import com.motorola.camera.detector.results.tidbit.actions.IntentAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction;
import com.motorola.camera.detector.results.tidbit.actions.TidbitAction.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Product is a matched data item.
 */
public class Product implements ITidbitData {

    public String productId;

    public Product() {
    }

    /**
     * Get search action
     * @param product the product object
     * @return search tidbit action or null if not supported
     */
    public static TidbitAction getSearchAction(Product product) {
        // A null or empty ID gets no search. Otherwise the ID becomes the QUERY extra of a
        // web-search intent, which must still pass TidbitAction.isSupported.
        if (product.productId != null && product.productId.isEmpty() == false) {
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, product.productId);
            if (TidbitAction.isSupported(intent)) {
                return new IntentAction(Resource.SEARCH, intent);
            }
        }
        return null;
    }

    private String getCopyContents() {
        return productId;
    }

    @Override
    public Kind getKind() {
        return Kind.Product;
    }

    @Override
    public List<TidbitAction> getAllActions() {
        List<TidbitAction> list = new ArrayList<TidbitAction>();
        TidbitAction action = getSearchAction(this);
        if (action != null) {
            list.add(action);
        }

        action = getCopyAction();
        if (action != null) {
            list.add(action);
        }
        return list;
    }

    @Override
    public List<String> getAllActionsInfo() {
        List<String> list = new ArrayList<String>();
        StringBuilder builder = new StringBuilder();
        builder.append(CameraApp.getInstance().getString(R.string.aware_info_product));
        builder.append(COLON);
        builder.append(SPACE);

        // With no ID, the line is just the localized label followed by ": ".
        if (productId != null && productId.isEmpty() == false) {
            builder.append(productId);
        }
        list.add(builder.toString());
        return list;
    }

    @Override
    public TidbitAction getShareAction() {
        return null;
    }

    @Override
    public TidbitAction getCopyAction() {
        // Unlike the search action, this always returns an action, even when productId is null or
        // empty. As a result, getAllActions always holds at least one entry.
        String label = CameraApp.getInstance().getResources().getString(R.string.app_name);
        return new ClipboardAction(ClipData.newPlainText(label, getCopyContents()));
    }

    @Override
    public int getFieldsCount() {
        int count = 0;
        // An empty string still counts as a field, so the count is only ever 0 or 1.
        count += (productId == null ? 0 : 1);
        return count;
    }

    @Override
    public String toString() {
        return "Product{" +
                "id='" + productId + '\'' +
                '}';
    }
}
