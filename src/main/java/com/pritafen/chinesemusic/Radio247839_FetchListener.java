/*
 * Forwards a fetch result, paired with the item given at construction, to
 * Radio247839.applyFetchResult, and on error may record the message in fetchMessage.
 */
package com.pritafen.chinesemusic;

final class Radio247839_FetchListener implements Fetcher.FetchListener {
  final Radio247839 activity;
  final AudioItem item;

  Radio247839_FetchListener(Radio247839 radio, AudioItem item) {
    super();
    activity = radio;
    this.item = item;
  }

  @Override
  final public void onResult(FetchResult result) {
    activity.applyFetchResult(item, result);
  }

  @Override
  final public void onError(String message, int code) {
    // Only codes -3 and -1 replace fetchMessage. Other codes leave the previous message in place.
    if (code == -3 || code == -1) {
      activity.fetchMessage = message;
    }
  }
}
