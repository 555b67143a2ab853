/*
 * Stores integer settings in the settings record store, one UTF key and int value per record. Each
 * call opens the store, finds the key's record by scanning ids, then reads, replaces or appends,
 * and closes the store. Any error yields 0 on read and is dropped on write.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 设置：键 -> 整数，每条记录存一个键和值；没有的键读出0
 */
public final class SettingsStore
{
	static int readInt(String key)
	{
		int value = 0;
		try
		{
			RecordStore store = RecordStore.openRecordStore("settings", true);
			int id = find(store, key);
			if (id > 0)
			{
				DataInputStream in = open(store, id);
				// Skips the stored key to reach the value.
				in.readUTF();
				value = in.readInt();
			}
			store.closeRecordStore();
		} catch (Exception ep)
		{
		}
		return value;
	}

	static void writeInt(String key, int value)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(key);
			out.writeInt(value);
			byte data[] = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("settings", true);
			int id = find(store, key);
			if (id > 0)
			{
				store.setRecord(id, data, 0, data.length);
			} else
			{
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ep)
		{
		}
	}

	private static int find(RecordStore store, String key) throws Exception
	{
		// Record ids start at 1, so 0 means not found; the first record holding the key wins.
		for (int id = 1; id < store.getNextRecordID(); id++)
		{
			if (open(store, id).readUTF().equals(key))
			{
				return id;
			}
		}
		return 0;
	}

	// 一条记录：键，值
	private static DataInputStream open(RecordStore store, int id) throws Exception
	{
		return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
	}
}
