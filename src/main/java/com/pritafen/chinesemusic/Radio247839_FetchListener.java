package com.pritafen.chinesemusic;

final class Radio247839_FetchListener implements Fetcher.FetchListener {
  final Radio247839 activity;
  final AudioItem item;

  Radio247839_FetchListener(Radio247839 radio247839, AudioItem paramAudioItem) {
    super();
    activity = radio247839;
    item = paramAudioItem;
  }

  @Override
  final public void onResult(FetchResult paramFetchResult) {
    activity.applyFetchResult(item, paramFetchResult);
  }

  @Override
  final public void onError(String paramStr, int paramInt) {
    // Only codes -3 and -1 replace fetchMessage. Other codes leave the previous message in place.
    if (paramInt == -3 || paramInt == -1) {
      activity.fetchMessage = paramStr;
    }
  }
}
