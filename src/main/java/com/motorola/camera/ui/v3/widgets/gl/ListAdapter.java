/*
 * Keeps a copy-on-write list of textures and tells each registered observer, through onChanged,
 * when its contents change. Every mutating override first lets the superclass change the list and
 * only then notifies, so observers always read the new contents. invalidateContent sends the same
 * notice without touching the list. Only onChanged is called here; the other observer methods are
 * left for callers to use.
 */
package com.motorola.camera.ui.v3.widgets.gl;

import com.motorola.camera.ui.v3.widgets.gl.textures.Texture;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListAdapter extends CopyOnWriteArrayList<Texture>{
    public interface DataSetObserver {
        public void onChanged();
        public void onDirty();
        public void requestRenderContinuously(Texture item);
        public void requestRenderWhenDirty(Texture item);
    }

    List<DataSetObserver> mObservers = new LinkedList<DataSetObserver>();

    public synchronized void registerDataSetObserver(DataSetObserver observer) {
        mObservers.add(observer);
    }

    public synchronized void unregisterDataSetObserver(DataSetObserver observer) {
        mObservers.remove(observer);
    }

    private void notifyDataSetChanged() {
        for(DataSetObserver observer : mObservers) {
            observer.onChanged();
        }
    }

    @Override
    public boolean addAll(Collection<? extends Texture> collection) {
        // add and addAll notify only when the list really changed, so addAll of an empty
        // collection sends nothing.
        boolean ret = super.addAll(collection);
        if(ret)
            notifyDataSetChanged();
        return ret;
    }

    @Override
    public boolean add(Texture object) {
        boolean ret = super.add(object);
        if(ret)
            notifyDataSetChanged();
        return ret;
    }

    @Override
    public Texture remove(int index) {
        // Both remove overloads notify even when nothing was removed: remove(Object) of an absent
        // texture returns false yet still calls onChanged.
        Texture ret = super.remove(index);
        notifyDataSetChanged();
        return ret;
    }

    @Override
    public synchronized boolean remove(Object object) {
        boolean ret = super.remove(object);
        notifyDataSetChanged();
        return ret;
    }

    @Override
    public void clear() {
        super.clear();
        notifyDataSetChanged();
    }

    public void invalidateContent() {
        notifyDataSetChanged();
    }
}
