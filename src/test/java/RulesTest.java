/*
 * Exercises the game rules on a sketch that is never started, calling its stage, ship, enemy,
 * shape and input methods directly and checking their numbers. JUnit makes a fresh instance, and
 * so a fresh sketch, for each test, so state set in one test does not reach another. Each enemy
 * comes from the helper, which binds a movement to a Bound enemy and clears its start flag so that
 * hits count.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The rules that the jobs rest on, called directly on a sketch that is not started: none of
 * this logic draws.
 */
class RulesTest {
	/**
	 * With the sketch never run, a Mainloop is built by hand in the initializer below before any
	 * test reaches logic that uses it.
	 */
	ES_fullscreen s = new ES_fullscreen();
	{
		s.mainloop = s.new Mainloop();
	}
	
	ES_fullscreen.Enemy enemy(ES_fullscreen.Enemy parent,ES_fullscreen.Moving m,float maxhp,float fx,float fy,float vx,float vy){
		// Binding the movement with set(e) lets moving.update act on this enemy; clearing start
		// makes damage count, as the test at 253 shows it returns 0 while start is set.
		ES_fullscreen.Enemy e = s.new Bound(parent,m,maxhp,fx,fy,0,vx,vy);
		m.set(e);
		e.start = false;
		return e;
	}
	
	@Test
	void rankRisesWithinABlockOfTenAndFallsBackPastIt(){
		s.stage.setRank(1);
		assertEquals(1,s.stage.rank,1e-5);
		s.stage.setRank(10);
		assertEquals(1.18f,s.stage.rank,1e-5);
		s.stage.setRank(11);
		assertEquals(1.04f,s.stage.rank,1e-5);
		s.stage.setRank(25);
		assertEquals(1.168f,s.stage.rank,1e-5);
	}
	
	@Test
	void damageReturnsTheHpBeforeTheHitAndNothingOnceDestroyed(){
		ES_fullscreen.Enemy e = enemy(null,s.new Straight(),80,0,0,0,0);
		e.start = true;
		assertEquals(0,e.damage(10));
		e.start = false;
		s.stage.init(1);
		// After init(1), 80 hp: a hit of 79 returns 80, the next hit of 2 returns the remaining 1
		// and destroys it, and a third returns 0; the kill cuts wait from 60 to 20 and adds
		// log(81) to the gauge.
		assertEquals(80,e.damage(79));
		assertEquals(1,e.damage(2));
		assertEquals(0,e.damage(2));
		assertEquals(60-40,s.stage.wait,1e-5);
		assertEquals(Math.log(81),s.ship.recGauge,1e-4);
		
		ES_fullscreen.Enemy child = enemy(e,s.new Straight(),80,0,0,0,0);
		child.vanish();
		assertEquals(80,child.damage(80));
		assertEquals(Math.log(81)*1.1,s.ship.recGauge,1e-4);
	}
	
	@Test
	void aFullGaugeRecoversOnlyBelowAFullShield(){
		// At full shield 104.5 wraps the gauge to 4.5 without recovering; at shield 3 adding 100
		// starts a 30-frame recovery and leaves 4.5.
		s.ship.recPlus(104.5f);
		assertFalse(s.ship.recovering);
		assertEquals(4.5f,s.ship.recGauge,1e-4);
		s.ship.shield = 3;
		s.ship.recPlus(100);
		assertTrue(s.ship.recovering);
		assertEquals(30,s.ship.recCnt);
		assertEquals(4.5f,s.ship.recGauge,1e-4);
	}
	
	@Test
	void boundReflectsOffTheRimOntoIt(){
		ES_fullscreen.Enemy e = enemy(null,s.new Straight(),10,500,0,3,4);
		e.bonk(500);
		assertEquals(-3,e.vx,1e-4);
		assertEquals(4,e.vy,1e-4);
		assertEquals(s.field.radius,e.fx,1e-4);
	}
	
	@Test
	void homingTurnsTowardTheShipOnEitherSide(){
		ES_fullscreen.Enemy right = enemy(null,s.new Homing(s.radians(10)),10,100,0,0,5);
		right.moving.update(true);
		assertTrue(right.vx<0);
		assertEquals(5,s.dist(0,0,right.vx,right.vy),1e-4);
		assertEquals(100,right.fx,1e-5);
		ES_fullscreen.Enemy left = enemy(null,s.new Homing(s.radians(10)),10,-100,0,0,5);
		left.moving.update(false);
		assertTrue(left.vx>0);
		assertEquals(-100+left.vx,left.fx,1e-5);
	}
	
	@Test
	void fourwayFiresFourWaysAtRightAngles() throws Exception {
		ES_fullscreen.Enemy e = s.new Fourway(null,s.new Straight(),80,0,0,0,0,0);
		e.attack(0,1);
		// Reads the pool's private list through the reflection helper in JobsTest.
		java.util.ArrayList children = (java.util.ArrayList)JobsTest.field(ES_fullscreen.EnemyPool.class,s.enemyPool,"enemies");
		assertEquals(4,children.size());
		for(int i = 0;i<4;i++){
			ES_fullscreen.Enemy a = (ES_fullscreen.Enemy)children.get(i);
			ES_fullscreen.Enemy b = (ES_fullscreen.Enemy)children.get((i+1)%4);
			assertEquals(5,s.dist(0,0,a.vx,a.vy),1e-4);
			assertEquals(0,a.vx*b.vx+a.vy*b.vy,1e-4);
		}
	}
	
	@Test
	void latheShapesHaveTheirVertexCounts(){
		assertEquals(13*3,s.new Pole(new float[]{0,1,2},new float[]{1,2,1},6).x.length);
		ES_fullscreen.Shape two = s.new Pole(new float[][]{{0,1,2},{0}},new float[][]{{1,2,1},{1}},4);
		assertEquals(9*3,two.x.length);
		assertEquals(4*8,s.new Symmentry(new float[8],new float[8],4).z.length);
	}
	
	@Test
	void cloneAndMultiLeaveTheSharedPrototype(){
		ES_fullscreen.Enemy a = s.new Bullet(null,s.new Straight(),30,0,0,0,0,0);
		float[] prototype = s.BULLET_SHAPE.x.clone();
		ES_fullscreen.Enemy b = s.new Bullet(null,s.new Straight(),30,0,0,0,0,0);
		assertArrayEquals(prototype,s.BULLET_SHAPE.x);
		assertEquals(prototype[0]*a.largeness,b.shape.x[0],1e-4);
		assertNotSame(a.shape.x,b.shape.x);
	}
	
	@Test
	void readingTheReleaseConsumesIt(){
		s.mouseReleased();
		assertTrue(s.getMouseReleased());
		assertFalse(s.getMouseReleased());
	}
}
