package com.bribefen.adsta;

/** 広告の通知用インターフェース */
public interface AdListener {

  /** 広告を受信した */
  void onReceived();

  /** 広告を受信できなかった */
  void onFailed();
}
