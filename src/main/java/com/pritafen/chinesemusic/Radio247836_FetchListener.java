/*
 * Relays one fetch's outcome to Radio247836 so that applyFetchResult receives it together with the
 * item that started the fetch.
 */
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

  Radio247836_FetchListener(Radio247836 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(FetchResult result)
  {
    // The bound item is passed on so the radio does not need to track which item is being fetched.
    this.radio.applyFetchResult(this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message in fetchMessage. Other codes are ignored.
    if ((code == -3) || (code == -1))
      this.radio.fetchMessage = message;
  }
}
