// Stand-in for the Huawei Mobile Services SDK, which cannot be had here (see README).
package com.huawei.hmf.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
