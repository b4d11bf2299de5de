/*
 * Callback that binds a vendor product's image into a LoaderImageView.
 */
package app.db.option;

import com.bratenix.db.data.obj.VendorProduct;
import com.bratenix.util.LoaderImageView;

public interface ProductImageCallback {

    public void bindImage(VendorProduct vendorProduct, LoaderImageView loaderImageView);
}
