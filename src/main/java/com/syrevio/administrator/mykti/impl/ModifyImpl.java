/*
 * Callback that receives the row position whose to-top item was clicked.
 */
package com.syrevio.administrator.mykti.impl;

// 实现点击某个position后的回调
public interface ModifyImpl {

    public void getPosition(int pos);
}
