/*
 * Checks that a plain startApp stores sports in the database, makes sp-fb the current sport,
 * stores the helmet size chart, and leaves MainMenu running.
 */
package com.telmevio.maroonnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.telmevio.maroonnova.database.DOA;
import com.telmevio.maroonnova.ui.activitys.MainMenu;
import com.telmevio.maroonnova.utils.Util;

import org.junit.Test;

public class MainTest extends AppTest {
	@Test
	public void launchSignsInSyncsAndOpensTheMainMenu() {
		MainMenu menu = startApp();
		DOA db = db();
		assertFalse(db.getAllSports().isEmpty());
		assertEquals("sp-fb", Util.getCurrentSport(app));
		// The sport picked after the first sync has its size charts already.
		assertNotNull(db.getSizeChart("sc-helmet"));
		assertFalse(menu.isFinishing());
	}
}
