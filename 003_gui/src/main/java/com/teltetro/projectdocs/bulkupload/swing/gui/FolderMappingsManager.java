/*
 * Keeps folder mappings in a list in memory and stores them as a JSON array in one config file
 * through Gson. readMappings replaces the list with the file's contents, and saveMapping changes
 * the list and then rewrites the whole file. The file is created empty when missing, so a first
 * read gives an empty list.
 */
package com.teltetro.projectdocs.bulkupload.swing.gui;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderMappingsManager {
	private static final Logger log = LoggerFactory.getLogger(FolderMappingsManager.class);
	
	private String nameConfigFile;
	private ArrayList<FolderMapping> listFolderMappings;
	
	public FolderMappingsManager(String pathConfigFile) {
		this.nameConfigFile = pathConfigFile;
		listFolderMappings = new ArrayList<>();
	}
	
	public boolean saveMapping(FolderMapping mapping) {
		// indexOf goes through FolderMapping.equals, so an entry with the same path in any case is
		// overwritten rather than duplicated.
		int elementIndex = listFolderMappings.indexOf(mapping);
		
		//Replace the mapping if it already exists, otherwise add it.
		if (elementIndex != -1)
			listFolderMappings.set(elementIndex, mapping);
		else
			listFolderMappings.add(mapping);
		
		try {
			saveMappings();
		} catch (IOException e) {
			log.error("Error saving mapping", e);
			// A failed write still leaves the change in the list, so memory and file can differ
			// until the next successful save.
			return false;
		}
		
		return true;
	}
	
	Optional<FolderMapping> getFolderMapping(String localPath) {
		return listFolderMappings.stream()
				.filter(mapping -> mapping.getPathLocalFolder().equalsIgnoreCase(localPath)).findFirst();
	}
	
	public List<FolderMapping> getListMappings() {
		// The view wraps the current list, and readMappings swaps in a new list, so a view taken
		// earlier keeps showing the old mappings.
		return Collections.unmodifiableList(listFolderMappings);
	}
	
	public void readMappings() throws IOException {
		try (InputStream isConfigFile = new FileInputStream(getConfigFile())) {
			String configuration = IOUtils.toString(isConfigFile);
			
			// An empty or whitespace-only file, such as one just created by getConfigFile, reads
			// as no mappings.
			if (StringUtils.isBlank(configuration)) {
				listFolderMappings = new ArrayList<>();			
				return;
			}
			
			Gson gson = new Gson();
			Type typeMappingsList = new TypeToken<List<FolderMapping>>(){}.getType();
			
			listFolderMappings = new ArrayList<>((Collection<FolderMapping>) gson.fromJson(configuration, typeMappingsList));
		}
	}
	
	public void saveMappings() throws IOException {
		Gson gson = new Gson();
		Type typeMappingsList = new TypeToken<List<FolderMapping>>(){}.getType();
		String configuration = gson.toJson(listFolderMappings, typeMappingsList);
		
		// FileOutputStream truncates the file first, so every save replaces all earlier contents.
		try(OutputStream outConfigFile = new FileOutputStream(getConfigFile());
				PrintWriter pw = new PrintWriter(outConfigFile)) {
				pw.write(configuration);
				pw.flush();
				// PrintWriter keeps its write errors to itself
				if (pw.checkError())
					throw new IOException("Could not write the folder mappings to " + nameConfigFile);
		}
	}
	
	protected File getConfigFile() throws IOException {
		File result = new File(nameConfigFile);
		
		// createNewFile's result is ignored, since only the file's existence matters afterwards.
		if (!result.exists())
			result.createNewFile();
		
		return result;
	}
}
