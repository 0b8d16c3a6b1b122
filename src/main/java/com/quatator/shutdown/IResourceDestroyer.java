package com.quatator.shutdown;

import com.quatator.shared.APException;

/**
 * Interface to provide means to release resources once their owner has
 * finished.<br/><br/>
 * <table border='2'>
 *     <tr>
 *        <td>Package Name</td>
 *        <td>com.quatator.shutdown</td>
 *     </tr>
 *     <tr>
 *         <td>Import Statement</td>
 *         <td>import com.quatator.shutdown.IResourceDestroyer;</td>
 *     </tr>
 *</table><br/>
 *
 * <br/>
 * <table border='2'>
 *     <tr>
 *         <td colspan='4' style='color:red'>Methods</td>
 *     </tr>
 *     <tr>
 *         <td style='color:#FFFF00'>Method</td>
 *         <td style='color:#FFFF00'>Description</td>
 *     </tr>
 *     <tr>
 *         <td><nobr>public void release();</nobr></td>
 *         <td>Releases the associated resources.</td>
 *     </tr>
 * </table>
 *
 */

public interface IResourceDestroyer {
	/**
	 * Releases resources associated with the owner once it is done
	 * with its task.
	 */
	void release() throws APException;
}
