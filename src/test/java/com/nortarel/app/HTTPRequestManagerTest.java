/*
 * Tests the shared HTTPRequestManager singleton against the loopback server set up once for the
 * class. The request life cycle is to reserve a slot, set its URL, method, header, body and
 * timeout, execute, poll the state and then free the slot. State 2 is in progress, 3 is done and 4
 * is failed or invalid. Every test frees the slots it reserves, because the manager and its slots
 * outlive each test. ms_nHits shows whether a request reached the server at all.
 */
package com.nortarel.app;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Executors;
import org.junit.*;

// Plain JUnit against a loopback server that answers "<method> <X-K header> <body>"; /404 answers 404, /slow waits 3 s.
public class HTTPRequestManagerTest
{
	/**
	 * One manager instance for every test, initialised once in Start with Init(2).
	 */
	static HTTPRequestManager m = HTTPRequestManager.getInstance();
	static HttpServer ms_server;
	/**
	 * Incremented on the server's pool threads and read on the test thread.
	 */
	static volatile int ms_nHits;
	static String ms_sURL;

	@BeforeClass
	public static void Start() throws Exception
	{
		m.Init(2);
		// Port 0 lets the system pick a free port, which is then built into ms_sURL.
		ms_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ms_server.setExecutor(Executors.newCachedThreadPool());
		ms_server.createContext("/", x ->
		{
			ms_nHits++;
			String sPath = x.getRequestURI().getPath();
			// /slow sleeps 3 s, longer than the 1 s request timeout Send sets.
			try { Thread.sleep(sPath.equals("/slow") ? 3000 : 0); } catch(InterruptedException e) {}
			byte[] reply = (x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-K") + " " + new String(x.getRequestBody().readAllBytes())).getBytes();
			x.sendResponseHeaders(sPath.equals("/404") ? 404 : 200, reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		ms_server.start();
		ms_sURL = "http://127.0.0.1:" + ms_server.getAddress().getPort();
	}

	@AfterClass
	public static void Stop()
	{
		ms_server.stop(0);
	}

	// Reserves a slot, sends with header X-K = "v" and a 1 s timeout, polls up to 2 s; the caller frees.
	static int Send(String sMethod, String sURL, String sBody)
	{
		int s = m.GetFreeRequestSlot();
		m.SetURL(s, sURL);
		m.SetConnectionMethod(s, sMethod);
		m.AddHeader(s, "v", "X-K");
		m.SetBodyData(s, sBody == null ? null : sBody.getBytes());
		m.SetTimeout(s, 1f);
		m.ExcuteRequest(s);
		// Polls every 20 ms while the state is 2, for at most 100 rounds (2 s).
		for(int i = 0; i < 100 && m.GetRequestState(s) == 2; i++)
		{
			try { Thread.sleep(20); } catch(InterruptedException e) {}
		}
		return s;
	}

	/**
	 * Sends, reads the state reached, and frees the slot whatever that state is.
	 */
	static int State(String sMethod, String sURL, String sBody)
	{
		int s = Send(sMethod, sURL, sBody);
		int nState = m.GetRequestState(s);
		m.FreeRequestSlot(s);
		return nState;
	}

	/**
	 * Checks a completed request (state 3), its status code and its body, then frees the slot.
	 */
	static void AssertDone(int s, int nCode, String sReply)
	{
		assertEquals(3, m.GetRequestState(s));
		assertEquals(nCode, m.GetResponseCode(s));
		assertEquals(sReply, new String(m.GetResponse(s)));
		m.FreeRequestSlot(s);
	}

	@Test
	public void MethodsCompleteWithCodeBodyAndHeaders()
	{
		for(String sMethod : new String[] { "GET", "POST", "PUT", "DELETE" })
		{
			// POST and PUT send body "b", so POST expects "POST v b"; GET and DELETE send none and
			// expect "GET v ".
			String sBody = sMethod.startsWith("P") ? "b" : null;
			AssertDone(Send(sMethod, ms_sURL, sBody), 200, sMethod + " v " + (sBody == null ? "" : sBody));
		}
	}

	@Test
	public void NotFoundCompletesWithErrorBody()
	{
		AssertDone(Send("GET", ms_sURL + "/404", null), 404, "GET v ");
	}

	@Test
	public void BadRequestsFailOrStayInProgress()
	{
		int nHits = ms_nHits;
		// An empty URL and a POST without a body fail (4). A lowercase "get" is still in progress
		// (2) after the 2 s poll. None of the three reach the server, so the hit count is
		// unchanged. /slow fails once the 1 s timeout passes.
		assertEquals(4, State("GET", "", null));
		assertEquals(4, State("POST", ms_sURL, null));
		assertEquals(2, State("get", ms_sURL, null));
		assertEquals(nHits, ms_nHits);
		assertEquals(4, State("GET", ms_sURL + "/slow", null));
	}

	@Test
	public void SlotsReservedUntilFreedAndRangeChecked()
	{
		ArrayList<Integer> slots = new ArrayList<Integer>();
		// Reserves slots until -1 comes back and checks that all of them are distinct. A freed
		// slot is the next one handed out.
		for(int s; (s = m.GetFreeRequestSlot()) != -1; ) slots.add(s);
		assertEquals(slots.size(), new HashSet<Integer>(slots).size());
		m.FreeRequestSlot(slots.get(1));
		assertEquals(slots.get(1).intValue(), m.GetFreeRequestSlot());
		for(int s : slots) m.FreeRequestSlot(s);
		// -1 and requestSlots.size() lie just outside the valid range: every setter is ignored,
		// and the getters return 4, -1 and null.
		for(int s : new int[] { -1, m.requestSlots.size() })
		{
			m.SetURL(s, ms_sURL);
			m.SetConnectionMethod(s, "GET");
			m.AddHeader(s, "v", "X-K");
			m.SetBodyData(s, null);
			m.SetTimeout(s, 1f);
			m.SetResponseCode(s, 200);
			m.ExcuteRequest(s);
			m.ResetRequestSlot(s);
			m.ResetStateRequestSlot(s);
			m.FreeRequestSlot(s);
			assertEquals(4, m.GetRequestState(s));
			assertEquals(-1, m.GetResponseCode(s));
			assertNull(m.GetResponse(s));
		}
	}

	@Test
	public void FreeClearsResponse()
	{
		// Freeing a completed slot drops its response.
		int s = Send("GET", ms_sURL, null);
		assertNotNull(m.GetResponse(s));
		m.FreeRequestSlot(s);
		assertNull(m.GetResponse(s));
	}

	@Test
	public void OverallTimeoutSkipsReservedSlots()
	{
		// The overall timeout applies only to slots reserved after it is set: a keeps 1 s and b
		// gets 9 s.
		int a = m.GetFreeRequestSlot();
		m.SetTimeout(a, 1f);
		m.SetOverallTimeout(9f);
		int b = m.GetFreeRequestSlot();
		assertEquals(1f, m.requestSlots.get(a).fTimeOut, 0);
		assertEquals(9f, m.requestSlots.get(b).fTimeOut, 0);
		m.FreeRequestSlot(a);
		m.FreeRequestSlot(b);
	}
}
