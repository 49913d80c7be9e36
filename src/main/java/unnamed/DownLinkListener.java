/*
 * Event listener contract whose one callback, onDownLink, receives a DownLinkEvent.
 */
package unnamed;

import com.ixberel.wps.DownLinkEvent;

import java.util.EventListener;

public interface DownLinkListener extends EventListener {
  public void onDownLink(DownLinkEvent evt);

}
