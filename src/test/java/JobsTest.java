import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.MouseEvent;

/**
 * One test per job, on the real sketch in its P3D window (a display is needed: Xvfb in CI).
 * The sketch is stopped after start-up and driven a frame at a time; mouse events are posted
 * to it as a user's would be.
 */
class JobsTest {
	static ES_fullscreen s;
	static ES_fullscreen.State firstState;
	
	@BeforeAll
	static void start() throws Exception {
		s = new ES_fullscreen();
		PApplet.runSketch(new String[]{"ES_fullscreen"}, s);
		long end = System.currentTimeMillis()+30000;
		while(s.frameCount<3){
			assertTrue(System.currentTimeMillis()<end,"the sketch did not start");
			Thread.sleep(10);
		}
		firstState = s.mainloop.state;
		s.noLoop();
		Thread.sleep(500);
	}
	
	static void frames(int n) throws Exception {
		for(int i = 0;i<n;i++){
			int f = s.frameCount;
			s.redraw();
			long end = System.currentTimeMillis()+5000;
			while(s.frameCount==f){
				assertTrue(System.currentTimeMillis()<end,"no frame drawn");
				Thread.sleep(1);
			}
		}
	}
	
	static void mouse(int action,int x,int y){
		s.postEvent(new MouseEvent(null,System.currentTimeMillis(),action,0,x,y,PApplet.LEFT,1));
	}
	
	/** A press, a release and a second press, as the title wants, then one frame. */
	static void click(int x,int y) throws Exception {
		mouse(MouseEvent.PRESS,x,y);
		mouse(MouseEvent.RELEASE,x,y);
		mouse(MouseEvent.PRESS,x,y);
		frames(1);
		mouse(MouseEvent.RELEASE,x,y);
	}
	
	static void game(){
		mouse(MouseEvent.MOVE,s.width/2,s.height/2);
		mouse(MouseEvent.RELEASE,s.width/2,s.height/2);
		s.mainloop.changeState(s.mainloop.GAME);
	}
	
	static ES_fullscreen.Enemy enemyAt(float maxhp,float fx,float fy) throws Exception {
		s.enemyPool.addEnemy(null,s.BOUND,s.new Straight(),maxhp,fx,fy,0,0,0);
		return (ES_fullscreen.Enemy)enemies().get(enemies().size()-1);
	}
	
	/** Reads a private field of one of the sketch's inner classes. */
	static Object field(Class c,Object o,String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
	
	static ArrayList shots() throws Exception {
		return (ArrayList)field(ES_fullscreen.ShotPool.class,s.shotPool,"shots");
	}
	
	static ArrayList enemies() throws Exception {
		return (ArrayList)field(ES_fullscreen.EnemyPool.class,s.enemyPool,"enemies");
	}
	
	@Test
	void startsFullDisplayOnTheTitle(){
		assertSame(s.mainloop.TITLE,firstState);
		assertEquals(s.displayWidth,s.width);
		assertEquals(s.displayHeight,s.height);
	}
	
	@Test
	void theMusicButtonTogglesTheChannel() throws Exception {
		s.mainloop.changeState(s.mainloop.TITLE);
		int x = s.width/2+s.height*2/5, y = s.height*9/10;
		click(x,y);
		assertEquals(2,s.myChannel.state);
		click(x,y);
		assertEquals(1,s.myChannel.state);
	}
	
	@Test
	void aPressOnTheShipAfterAReleaseStartsAGame() throws Exception {
		s.mainloop.changeState(s.mainloop.TITLE);
		s.getMouseReleased();
		mouse(MouseEvent.PRESS,s.width/2,s.height/2);
		frames(1);
		assertSame(s.mainloop.TITLE,s.mainloop.state);
		click(s.width/2,s.height/2);
		assertSame(s.mainloop.GAME,s.mainloop.state);
		assertEquals(1,s.stage.level);
		assertEquals(s.ship.MAXSHIELD,s.ship.shield);
		assertTrue(shots().isEmpty());
		assertTrue(enemies().isEmpty());
	}
	
	@Test
	void theShipSteersTowardThePointerInsideTheField() throws Exception {
		game();
		// The pointer sits at the mouse's offset from the centre divided by the scene's scale.
		int k = s.height/480;
		mouse(MouseEvent.MOVE,s.width/2+100*k,s.height/2);
		frames(2);
		assertEquals(s.ship.SPEED,s.ship.fx,1e-3);
		mouse(MouseEvent.MOVE,s.width/2+200*k,s.height/2);
		frames(1);
		float fx = s.ship.fx;
		frames(1);
		assertEquals(fx+2*s.ship.SPEED,s.ship.fx,1e-3);
		// The camera follows the ship at the scene's scale, so the ship stays at the screen centre.
		assertEquals(s.ship.x*(s.height/480),s.cam.centerX,1e-3);
		frames(40);
		assertEquals(s.field.radius,s.ship.fx,1e-3);
	}
	
	@Test
	void heldFireHitsLocksAndAReleaseDropsTheLock() throws Exception {
		game();
		ES_fullscreen.Enemy e = enemyAt(30,150,150);
		int d = 40*(s.height/480);
		mouse(MouseEvent.PRESS,s.width/2+d,s.height/2+d);
		frames(3);
		// The pointer is inside the dead zone, so the ship holds still.
		assertEquals(0,s.ship.fx,1e-3);
		assertFalse(shots().isEmpty());
		for(Object o : shots()){
			ES_fullscreen.Shot shot = (ES_fullscreen.Shot)o;
			assertEquals(40,PApplet.dist(0,0,shot.vx,shot.vy),1e-3);
		}
		frames(4);
		assertTrue(e.hp<30);
		assertSame(e,s.ship.gun.lock);
		mouse(MouseEvent.RELEASE,s.width/2+d,s.height/2+d);
		frames(5);
		assertNull(s.ship.gun.lock);
	}
	
	@Test
	void aShotFliesOnThroughAnEnemyWithLessHpThanItsPower() throws Exception {
		game();
		ES_fullscreen.Enemy e = enemyAt(1,100,0);
		frames(1);
		s.shotPool.shot(0,0,40,0);
		frames(2);
		assertTrue((Boolean)field(ES_fullscreen.Enemy.class,e,"destroyed"));
		assertEquals(1,shots().size());
	}
	
	@Test
	void theStageSpawnsOnceItsWaitDrainsAndRisesEvery181Frames() throws Exception {
		game();
		int updates = 0;
		while(enemies().isEmpty()){
			s.stage.update();
			updates++;
		}
		assertTrue(61<updates&&updates<=92,"spawned after "+updates);
		s.stage.init(1);
		for(int i = 0;i<180;i++) s.stage.update();
		assertEquals(1,s.stage.level);
		s.stage.update();
		assertEquals(2,s.stage.level);
	}
	
	@Test
	void aHitCostsAShieldAndKillsRestoreIt() throws Exception {
		game();
		ES_fullscreen.Enemy e = enemyAt(1000,0,0);
		frames(2);
		assertEquals(4,s.ship.shield);
		frames(14);
		assertEquals(4,s.ship.shield);
		frames(1);
		assertEquals(3,s.ship.shield);
		s.ship.recGauge = 98;
		e.damage(e.hp);
		assertTrue(s.ship.recovering);
		frames(29);
		assertEquals(3,s.ship.shield);
		frames(1);
		assertEquals(4,s.ship.shield);
	}
	
	@Test
	void losingTheLastShieldReturnsToTheTitle() throws Exception {
		game();
		s.ship.shield = 0;
		enemyAt(1000,0,0);
		frames(2);
		assertSame(s.mainloop.TITLE,s.mainloop.state);
		assertEquals(s.ship.MAXSHIELD,s.ship.shield);
	}
}
