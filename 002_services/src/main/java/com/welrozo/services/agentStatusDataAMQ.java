/*
 * Immutable value holder. The single constructor sets all 29 fields in one positional call, and
 * only getters follow, so a row cannot change after it is built. Most numeric fields are primitive
 * int and so can never be null. wrap_up_time and no_answer_delay_time are Integer and can carry
 * null through to whoever reads them.
 */
package com.welrozo.services;

/**
 * One agent status row read from t_agentsstatus, published to the other nodes by
 * AgentStatusPublisherAMQ.
 */
class agentStatusDataAMQ {
	/**
	 * Row id as a long; it is the first of the constructor's 29 arguments.
	 */
	private long id;
	private String requesttype;
	private String name;
	private String system;
	private String uuid;
	private String type;
	private String contact;
	private String status;
	private String state;
	private int max_no_answer;
	/**
	 * Integer rather than int, so a missing value stays null instead of becoming 0.
	 */
	private Integer wrap_up_time;
	private int reject_delay_time;
	private int busy_delay_time;
	/**
	 * Integer for the same reason as wrap_up_time: null survives storage and the getter.
	 */
	private Integer no_answer_delay_time;
	private int last_bridge_start;
	private int last_bridge_end;
	private int last_offered_call;
	private int last_status_change;
	private int no_answer_count;
	private int calls_answered;
	private int talk_time;
	private int ready_time;
	/**
	 * Held as text, not a parsed time; getLast_datetime returns it exactly as given.
	 */
	private String last_datetime;
	private int external_calls_count;
	private String servercode;
	private String extensions;
	private String profile_name;
	/**
	 * Plain int taken as given; nothing here checks or converts its range.
	 */
	private int coral_lastcallofferedepoch;
	private String instance_id;

	/**
	 * Every argument is positional, and long runs share one type: nine ints from
	 * _last_bridge_start to _ready_time, and Strings from _name to _state. Swapping two neighbours
	 * therefore still compiles but silently stores values in the wrong fields. The parameter order
	 * mirrors the field order, so keep both in step when adding a field.
	 */
	public agentStatusDataAMQ(long _id, String _requesttype, String _name, String _system, String _uuid, String _type,
			String _contact, String _status, String _state, int _max_no_answer, Integer _wrap_up_time, int _reject_delay_time,
			int _busy_delay_time, Integer _no_answer_delay_time, int _last_bridge_start, int _last_bridge_end, int _last_offered_call, int _last_status_change,
			int _no_answer_count, int _calls_answered, int _talk_time, int _ready_time, String _last_datetime, int _external_calls_count,
			String _servercode, String _extensions, String _profile_name, int _coral_lastcallofferedepoch, String _instance_id) {
		this.id = _id;
		this.requesttype = _requesttype;
		this.name = _name;
		this.system = _system;
		this.uuid = _uuid;
		this.type = _type;
		this.contact = _contact;
		this.status = _status;
		this.state = _state;
		this.max_no_answer = _max_no_answer;
		// Stored as passed, null included; no defaulting happens here.
		this.wrap_up_time = _wrap_up_time;
		this.reject_delay_time = _reject_delay_time;
		this.busy_delay_time = _busy_delay_time;
		// Null is kept as is, like wrap_up_time.
		this.no_answer_delay_time = _no_answer_delay_time;
		this.last_bridge_start = _last_bridge_start;
		this.last_bridge_end = _last_bridge_end;
		this.last_offered_call = _last_offered_call;
		this.last_status_change = _last_status_change;
		this.no_answer_count = _no_answer_count;
		this.calls_answered = _calls_answered;
		this.talk_time = _talk_time;
		this.ready_time = _ready_time;
		this.last_datetime = _last_datetime;
		this.external_calls_count = _external_calls_count;
		this.servercode = _servercode;
		this.extensions = _extensions;
		this.profile_name = _profile_name;
		this.coral_lastcallofferedepoch = _coral_lastcallofferedepoch;
		this.instance_id = _instance_id;
	}

	public long getId() {
		return this.id;
	}

	public String getRequesttype() {
		return this.requesttype;
	}

	public String getName() {
		return this.name;
	}

	public String getSystem() {
		return this.system;
	}

	public String getUuid() {
		return this.uuid;
	}

	public String getType() {
		return this.type;
	}

	public String getContact() {
		return this.contact;
	}

	public String getStatus() {
		return this.status;
	}

	public String getState() {
		return this.state;
	}

	public int getMax_no_answer() {
		return this.max_no_answer;
	}

	/**
	 * May return null. Assigning the result straight to an int unboxes it and throws
	 * NullPointerException, so check for null first.
	 */
	public Integer getWrap_up_time() {
		return this.wrap_up_time;
	}

	public int getReject_delay_time() {
		return this.reject_delay_time;
	}

	public int getBusy_delay_time() {
		return this.busy_delay_time;
	}

	/**
	 * May return null, so the same unboxing caution as getWrap_up_time applies.
	 */
	public Integer getNo_answer_delay_time() {
		return this.no_answer_delay_time;
	}

	public int getLast_bridge_start() {
		return this.last_bridge_start;
	}

	public int getLast_bridge_end() {
		return this.last_bridge_end;
	}

	public int getLast_offered_call() {
		return this.last_offered_call;
	}

	public int getLast_status_change() {
		return this.last_status_change;
	}

	public int getNo_answer_count() {
		return this.no_answer_count;
	}

	public int getCalls_answered() {
		return this.calls_answered;
	}

	public int getTalk_time() {
		return this.talk_time;
	}

	public int getReady_time() {
		return this.ready_time;
	}

	public String getLast_datetime() {
		return this.last_datetime;
	}

	public int getExternal_calls_count() {
		return this.external_calls_count;
	}

	public String getExtensions() {
		return this.extensions;
	}

	public String getProfile_name() {
		return this.profile_name;
	}

	public int getCoral_lastcallofferedepoch() {
		return this.coral_lastcallofferedepoch;
	}

	public String getInstance_id() {
		return this.instance_id;
	}
}
