/*
 * Holds int constants MSG_7001 through MSG_7094, 94 of them, each valued at exactly the number in
 * its name, with no gaps and no duplicates. It adds no methods to BaseLocalMessages and only
 * exposes these numbers as named public static final fields. Because the values are compile-time
 * constants, code using them receives the plain number.
 */
package adobe.jdbc.sqlserver;

import adobe.sqlserver.jdbc.base.BaseLocalMessages;

public class SQLServerLocalMessages extends BaseLocalMessages {
	public static final int MSG_7001 = 7001;

	public static final int MSG_7002 = 7002;		
	public static final int MSG_7003 = 7003;
	public static final int MSG_7004 = 7004;
	public static final int MSG_7005 = 7005;
	public static final int MSG_7006 = 7006;	
	public static final int MSG_7007 = 7007;
	public static final int MSG_7008 = 7008;		
	public static final int MSG_7009 = 7009;
	public static final int MSG_7010 = 7010;	
	public static final int MSG_7011 = 7011;
	public static final int MSG_7012 = 7012;	
	public static final int MSG_7013 = 7013;
	public static final int MSG_7014 = 7014;
	public static final int MSG_7015 = 7015;
	public static final int MSG_7016 = 7016;
	public static final int MSG_7017 = 7017;
	public static final int MSG_7018 = 7018;
	public static final int MSG_7019 = 7019;
	public static final int MSG_7020 = 7020;

	public static final int MSG_7021 = 7021;		
	public static final int MSG_7022 = 7022;
	public static final int MSG_7023 = 7023;
	public static final int MSG_7024 = 7024;

	public static final int MSG_7025 = 7025;
	public static final int MSG_7026 = 7026;
	public static final int MSG_7027 = 7027;
	public static final int MSG_7028 = 7028;
	public static final int MSG_7029 = 7029;
	public static final int MSG_7030 = 7030;
	public static final int MSG_7031 = 7031;
	public static final int MSG_7032 = 7032;
	public static final int MSG_7033 = 7033;
	public static final int MSG_7034 = 7034;
	public static final int MSG_7035 = 7035;
	public static final int MSG_7036 = 7036;
	public static final int MSG_7037 = 7037;
	public static final int MSG_7038 = 7038;
	public static final int MSG_7039 = 7039;
	public static final int MSG_7040 = 7040;
	public static final int MSG_7041 = 7041;
	public static final int MSG_7042 = 7042;
	public static final int MSG_7043 = 7043;
	public static final int MSG_7044 = 7044;
	public static final int MSG_7045 = 7045;
	public static final int MSG_7046 = 7046;
	public static final int MSG_7047 = 7047;
	public static final int MSG_7048 = 7048;
	public static final int MSG_7049 = 7049;
	public static final int MSG_7050 = 7050;
	public static final int MSG_7051 = 7051;
	public static final int MSG_7052 = 7052;
	public static final int MSG_7053 = 7053;
	public static final int MSG_7054 = 7054;
	public static final int MSG_7055 = 7055;
	public static final int MSG_7056 = 7056;
	public static final int MSG_7057 = 7057;
	public static final int MSG_7058 = 7058;
	public static final int MSG_7059 = 7059;
	public static final int MSG_7060 = 7060;
	public static final int MSG_7061 = 7061;
	public static final int MSG_7062 = 7062;
	public static final int MSG_7063 = 7063;
	public static final int MSG_7064 = 7064;
	public static final int MSG_7065 = 7065;
	public static final int MSG_7066 = 7066;
	public static final int MSG_7067 = 7067;
	public static final int MSG_7068 = 7068;
	public static final int MSG_7069 = 7069;
	public static final int MSG_7070 = 7070;
	public static final int MSG_7071 = 7071;
	public static final int MSG_7072 = 7072;
	public static final int MSG_7073 = 7073;
	public static final int MSG_7074 = 7074;
	public static final int MSG_7075 = 7075;
	public static final int MSG_7076 = 7076;
	public static final int MSG_7077 = 7077;
	public static final int MSG_7078 = 7078;
	public static final int MSG_7079 = 7079;
	public static final int MSG_7080 = 7080;
	public static final int MSG_7081 = 7081;
	public static final int MSG_7082 = 7082;
	public static final int MSG_7083 = 7083;
	public static final int MSG_7084 = 7084;
	public static final int MSG_7085 = 7085;
	public static final int MSG_7086 = 7086;
	public static final int MSG_7087 = 7087;
	public static final int MSG_7088 = 7088;

	public static final int MSG_7089 = 7089;
	public static final int MSG_7090 = 7090;
	public static final int MSG_7091 = 7091;
	public static final int MSG_7092 = 7092;
	public static final int MSG_7093 = 7093;
	public static final int MSG_7094 = 7094;
}
