/*
 * Creates a new default TouchEvent each time an ObjectPool asks this factory.
 */
package app.background.editor;

import app.background.assets.ObjectPool;
import app.background.screen.TouchEvent;

public final class TouchEventFactory implements ObjectPool.Factory<TouchEvent> {
   @Override
   public TouchEvent create() {
      return new TouchEvent();
   }
}
