// Stand-in for SimpleCropView's load callback (see CropImageView).
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
    void onSuccess();

    void onError();
}
