/*
 * Acts as a decorator in front of another FileSystemInterface and routes each batch of file
 * actions by the type of its first action alone. Crawl request types are answered by a
 * CrawlFileHandler, and its reply list goes back through receiveFileActions. All other batches
 * pass unchanged to the wrapped supplier.
 */
package com.priritia.fileSystem.implementations.crawlFileAdapter;

import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.FileSystemDecorator;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;

import java.util.List;

public class CrawlFileAdapter extends FileSystemDecorator {

	private CrawlFileHandler crawFileHandller = new CrawlFileHandler();

	public CrawlFileAdapter(FileSystemInterface supplier) {
		super(supplier);
	}


	@SuppressWarnings("unchecked")
	public void sendFileActions(List fileActions) {
		// The list must be non-empty and must start with a PririTiaFileAction, or next() or the
		// cast throws.
		PririTiaFileAction mfa = (PririTiaFileAction)fileActions.iterator().next();
		int fileActionType = mfa.getFileActionType();
		// action types 60, 61, 62 and 66 are answered from the crawl database
		if((fileActionType == FileActionType.CRAWLDIRECTORYREQUEST_TYPE)
				||(fileActionType == FileActionType.CRAWLIMAGELISTREQUEST_TYPE)
				||(fileActionType == FileActionType.CRAWLSTATUSREQUEST_TYPE)
				||(fileActionType == FileActionType.CRAWLDATABASEREQUEST_TYPE)){
			receiveFileActions(crawFileHandller.handleRequest(fileActions));
		}else{
			supplier.sendFileActions(fileActions);
		}
	}

	public void receiveFileActions(List fileActions) {
		super.receiveFileActions(fileActions);
	}
}
