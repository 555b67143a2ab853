/*
 * Keeps one score table, loaded lazily from record 1 of the ranking store as five name and score
 * pairs in row order and written back whole by save. Storage errors are swallowed, leaving the
 * defaults or the rows read before the failure.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 排行榜，存在RMS中
 */
public final class HighScores
{
	private static HighScores instance = null;
	ScoreTable table = new ScoreTable();

	static HighScores getInstance()
	{
		if (instance == null)
		{
			instance = new HighScores();
			// Set before the storage attempt, so the table has its owner even when loading fails.
			instance.table.owner = instance;
			try
			{
				RecordStore store = RecordStore.openRecordStore("ranking", true);
				if (store.getNumRecords() > 0)
				{
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
					for (int i = 0; i < instance.table.scores.length; i++)
					{
						instance.table.names[i] = in.readUTF();
						instance.table.scores[i] = in.readInt();
					}
				}
				store.closeRecordStore();
			} catch (Exception ep)
			{
			}
		}
		return instance;
	}

	final void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < table.scores.length; i++)
			{
				out.writeUTF(table.names[i]);
				out.writeInt(table.scores[i]);
			}
			byte data[] = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("ranking", true);
			// Record 1 is replaced when any record exists; otherwise the add creates it in the
			// empty store.
			if (store.getNumRecords() > 0)
			{
				store.setRecord(1, data, 0, data.length);
			} else
			{
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ep)
		{
		}
	}
}
