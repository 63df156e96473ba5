package com.valletro.collaboration.migration.repository.writer;

import com.valletro.collaboration.migration.repository.TreeEntry;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;

/**
 * Iterates tree entries in git's tree order, so that a TreeWalk can pair them with an existing
 * tree. The entries carry no object ids; an entry with entries is a tree, any other a file.
 */
class EntryIterator extends AbstractTreeIterator {

	private final List<TreeEntry> entries;
	private int index;

	EntryIterator(List<TreeEntry> entries) {
		this.entries = sorted(entries);
		parseEntry();
	}

	/**
	 * The paths of a subtree continue the parent's path.
	 */
	private EntryIterator(EntryIterator parent, List<TreeEntry> entries) {
		super(parent);
		this.entries = sorted(entries);
		parseEntry();
	}

	private static List<TreeEntry> sorted(List<TreeEntry> entries) {
		return entries.stream().sorted(Comparator.comparing(EntryIterator::sortKey, Arrays::compareUnsigned)).toList();
	}

	/**
	 * Git compares a tree as if its name ended in '/'.
	 */
	private static byte[] sortKey(TreeEntry entry) {
		return (nameOf(entry) + (isTree(entry) ? "/" : "")).getBytes(StandardCharsets.UTF_8);
	}

	private static String nameOf(TreeEntry entry) {
		return entry.path().substring(entry.path().lastIndexOf('/') + 1);
	}

	private static boolean isTree(TreeEntry entry) {
		return !entry.entries().isEmpty();
	}

	private void parseEntry() {
		if (eof())
			return;
		var entry = entries.get(index);
		mode = (isTree(entry) ? FileMode.TREE : FileMode.REGULAR_FILE).getBits();
		var name = nameOf(entry).getBytes(StandardCharsets.UTF_8);
		ensurePathCapacity(pathOffset + name.length, pathOffset);
		System.arraycopy(name, 0, path, pathOffset, name.length);
		pathLen = pathOffset + name.length;
	}

	TreeEntry getEntry() {
		return eof() ? null : entries.get(index);
	}

	@Override
	public boolean hasId() {
		return false;
	}

	@Override
	public byte[] idBuffer() {
		return zeroid;
	}

	@Override
	public int idOffset() {
		return 0;
	}

	@Override
	public EntryIterator createSubtreeIterator(ObjectReader reader) {
		return new EntryIterator(this, getEntry().entries());
	}

	@Override
	public boolean first() {
		return index == 0;
	}

	@Override
	public boolean eof() {
		return index >= entries.size();
	}

	@Override
	public void next(int delta) {
		index += delta;
		parseEntry();
	}

	@Override
	public void back(int delta) {
		index -= delta;
		parseEntry();
	}

}
