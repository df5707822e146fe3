package stubs.billing;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Stands in for the platform's app store (in-app billing), in memory. Its catalogue comes from
 * the file the system property stubs.store.catalogue names (stubs/billing/catalogue.properties),
 * one line a SKU: sku=type|price|title|description. Purchases are answered unpaid, unless a test
 * has said paid through SetPaidForTest.
 */
public class Store
{
	private static boolean ms_bPaid = false;

	private final Properties m_Catalogue = new Properties();
	/**
	 * Owned items, by purchase token.
	 */
	private final Map<String, String> m_Owned = new HashMap<String, String>();

	/**
	 * Called by tests only: the player pays (true) or does not (false) from now on.
	 */
	public static void SetPaidForTest(boolean bPaid)
	{
		ms_bPaid = bPaid;
	}

	/**
	 * Connected once the catalogue could be read.
	 */
	public boolean Connect()
	{
		try (InputStream in = new FileInputStream(System.getProperty("stubs.store.catalogue")))
		{
			m_Catalogue.load(in);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Type, price, title and description of a SKU, or null for a SKU the catalogue lacks.
	 */
	public String[] GetDetails(String sSku)
	{
		String sItem = m_Catalogue.getProperty(sSku);
		return sItem == null ? null : sItem.split("\\|", 4);
	}

	/**
	 * The token under which the SKU is owned, or null.
	 */
	public String GetOwnedToken(String sSku)
	{
		for (Map.Entry<String, String> owned : m_Owned.entrySet())
		{
			if (owned.getValue().equals(sSku))
			{
				return owned.getKey();
			}
		}
		return null;
	}

	/**
	 * The new purchase token when paid, null when unpaid or the SKU is unknown.
	 */
	public String Purchase(String sSku)
	{
		if (!ms_bPaid || !m_Catalogue.containsKey(sSku))
		{
			return null;
		}

		String sToken = UUID.randomUUID().toString();
		m_Owned.put(sToken, sSku);
		return sToken;
	}

	/**
	 * Frees an owned token; false for a token not owned.
	 */
	public boolean Consume(String sToken)
	{
		return m_Owned.remove(sToken) != null;
	}
}
