// Stand-in for androidx.viewbinding (no registry here serves it): the members the generated
// binding classes in com.welviren.agent.databinding call.
package androidx.viewbinding;

import android.view.View;

/** A class that holds the views of one layout. */
public interface ViewBinding {
  /** The layout's root view. */
  View getRoot();
}
