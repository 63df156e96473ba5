/*
 * Writes the stored content of each file below a top-level folder of a repository's head commit
 * into a zip archive named cached-json.zip inside the repository's git directory. The static entry
 * point collects all references first, then opens the writer in try-with-resources so the archive
 * is closed even when a put fails. Each reference is stored at a path rebuilt from its type and
 * ref id.
 */
package com.valletro.collaboration.migration.json;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;

public class JsonWriter implements Closeable {

	private final ZipStore zipStore;
	private final Repository repo;

	public static void writeCachedJson(FileRepository repo) throws IOException, GitAPIException {
		var refs = References.getAll(repo);
		try (var writer = new JsonWriter(repo, new File(repo.getDirectory(), "cached-json.zip"))) {
			for (var ref : refs) {
				writer.put(ref);
			}
		}
	}

	private JsonWriter(Repository repo, File file) throws IOException {
		this.zipStore = ZipStore.open(file);
		this.repo = repo;
	}

	private void put(References.Reference ref) throws IOException {
		var path = ref.isBin()
				? ModelPath.binFolderOf(ref.type(), ref.refId()) + "/" + ref.file()
				: ModelPath.jsonOf(ref.type(), ref.refId());
		zipStore.put(path, getBytes(ref.objectId()));
	}

	@Override
	public void close() throws IOException {
		zipStore.close();
	}

	private byte[] getBytes(ObjectId id) throws IOException {
		// A null id or the zero id gives null bytes.
		if (id == null || id.equals(ObjectId.zeroId()))
			return null;
		try (var reader = repo.getObjectDatabase().newReader()) {
			var loader = reader.open(id);
			// Large objects whose size still fits an int are read with that size as an explicit
			// limit; all others use the plain read.
			if (loader.isLarge() && loader.getSize() <= Integer.MAX_VALUE)
				return loader.getBytes((int) loader.getSize());
			return loader.getBytes();
		}
	}
}
