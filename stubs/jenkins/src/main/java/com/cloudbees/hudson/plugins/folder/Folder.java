/* Stand-in for the Folders plugin, used to build and run this plugin outside Jenkins. */
package com.cloudbees.hudson.plugins.folder;

import hudson.model.AbstractItem;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.TopLevelItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A folder of items, at {@code job/<name>/} below its parent. */
public class Folder extends AbstractItem implements TopLevelItem, ItemGroup<TopLevelItem> {

    private final Map<String, TopLevelItem> items = Collections.synchronizedMap(new LinkedHashMap<>());

    public Folder(ItemGroup<? extends Item> parent, String name) {
        super(parent, name);
    }

    /** The items directly inside, whoever asks. */
    @Override
    public Collection<TopLevelItem> getItems() {
        synchronized (items) {
            return new ArrayList<>(items.values());
        }
    }

    /** Creates an item of the given type inside this folder. */
    public <T extends TopLevelItem> T createProject(Class<T> type, String name) {
        try {
            T item = type.getConstructor(ItemGroup.class, String.class).newInstance(this, name);
            if (items.putIfAbsent(name, item) != null) {
                throw new IllegalArgumentException("An item named " + name + " already exists in " + getFullName());
            }
            return item;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
