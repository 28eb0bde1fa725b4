package org.lanvivio.capella.datascience.netcdf.ui.editors;

import java.util.List;

/**
 * Axis range definition
 * for variables
 */
public class AxisVarRange {
	private float first;
	private float last;
	private float npts;
	private float incr;
	private String var;
	private int direction;
	
	public float getFirst() {
		return first;
	}
	public void setFirst(float first) {
		this.first = first;
	}
	public float getLast() {
		return last;
	}
	public void setLast(float last) {
		this.last = last;
	}
	public float getNpts() {
		return npts;
	}
	public void setNpts(float npts) {
		this.npts = npts;
	}
	public float getIncr() {
		return incr;
	}
	public void setIncr(float incr) {
		this.incr = incr;
	}
	public String getVar() {
		return var;
	}
	public void setVar(String var) {
		this.var = var;
	}
	
	
	
	/**
	 * Bounds come from the first and last values, and incr is their span divided by the number of
	 * intervals: [0,1,2,3,4] gives incr 1, and npts is 5. An empty list throws.
	 */
	public AxisVarRange(String var, List<Float> r) {
		this(var,
		r.get(0),
		r.get(r.size()-1),
		(r.get(r.size()-1) - r.get(0))/ Math.max(r.size()-1, 1)
		);
		this.npts = r.size();
	}
	
	public int getDirection() {
		return direction;
	}

	public void setDirection(int d) {
		this.direction = d;
	}

	public AxisVarRange(String var, float first, float last, float incr) {
		super();
		this.first = first;
		this.last = last;
		this.npts = (last - first)/incr;
		this.var = var;
		this.incr = incr;
		// A zero increment counts as ascending; it also makes npts infinite or NaN.
		this.direction = incr < 0 ?  -1 : 1;
	}
	
	
}
