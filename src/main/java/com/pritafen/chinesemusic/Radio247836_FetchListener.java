package com.pritafen.chinesemusic;

/**
 * Fetch listener bound to one radio and one item. Results are handed back to the radio together
 * with that item.
 */
final class Radio247836_FetchListener
  implements Fetcher.FetchListener
{
  final Radio247836 radio;
  final AudioItem item;

  Radio247836_FetchListener(Radio247836 paramRadio247836, AudioItem paramAudioItem)
  {
    this.radio = paramRadio247836;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(FetchResult paramFetchResult)
  {
    this.radio.applyFetchResult(this.item, paramFetchResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message in fetchMessage. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.fetchMessage = paramString;
  }
}
