/*
 * Part of the stand-in for the org.eclipse.emf.edit.ui bundle (not on Maven Central): a transfer of
 * Java objects within this workbench. The object stays in memory; the native data is only a token of
 * this process and of the drag that carries it, so that other programs see nothing they could read.
 */
package org.eclipse.emf.edit.ui.dnd;

import java.nio.charset.StandardCharsets;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

public class LocalTransfer extends ByteArrayTransfer {

	private static final String TYPE_NAME = "local-transfer-format:" + ProcessHandle.current().pid(); //$NON-NLS-1$

	private static final int TYPE_ID = registerType(TYPE_NAME);

	private static final LocalTransfer INSTANCE = new LocalTransfer();

	private Object object;

	private long token;

	protected LocalTransfer() {
	}

	public static LocalTransfer getInstance() {
		return INSTANCE;
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] { TYPE_ID };
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}

	/** Keeps the object (null ends a drag) and hands the native side a new token. */
	@Override
	public void javaToNative(Object object, TransferData transferData) {
		this.object = object;
		token = System.nanoTime();
		if (transferData != null) {
			super.javaToNative(Long.toString(token).getBytes(StandardCharsets.US_ASCII), transferData);
		}
	}

	/** The object kept for the token that the native data carries; null for another one. */
	@Override
	public Object nativeToJava(TransferData transferData) {
		Object bytes = super.nativeToJava(transferData);
		return bytes instanceof byte[] && Long.toString(token).equals(new String((byte[]) bytes, StandardCharsets.US_ASCII)) ? object : null;
	}
}
