/*
 * Holds int constants and no methods, in runs separated by blank lines. The first run counts up by
 * one from 0, giving distinct codes to compare with ==, while most later runs are single bits to
 * OR into one int and test with &. Bit runs start over at a low bit, so equal values recur across
 * runs and a combined int must be read against the run it came from. As compile-time constants
 * they are inlined into using classes, so changing one means recompiling them.
 */
package adobe.sqlserver.jdbc.base;

/**
 * Not final, with the default public constructor, so it can be instantiated or extended.
 */
public class SqlConstants
{
    private static String footprint = "$Revision$";

    // class for gathering shared integer constants and bit flags in a central location.

    public final static int CONSTANT_1 = 0;
    /**
     * With CONSTANT_1 these run 0 through 30, each one less than its suffix, so CONSTANT_17 is 16;
     * ORing them merges codes, e.g. CONSTANT_2 | CONSTANT_3 is 3, equal to CONSTANT_4.
     */
    public final static int CONSTANT_2 = 1;
    public final static int CONSTANT_3 = 2;
    public final static int CONSTANT_4 = 3;
    public final static int CONSTANT_5 = 4;
    public final static int CONSTANT_6 = 5;
    public final static int CONSTANT_7 = 6;
    public final static int CONSTANT_8 = 7;
    public final static int CONSTANT_9 = 8;
    public final static int CONSTANT_10 = 9;
    public final static int CONSTANT_11 = 10;
    public final static int CONSTANT_12 = 11;
    public final static int CONSTANT_13 = 12;
    public final static int CONSTANT_14 = 13;
    public final static int CONSTANT_15 = 14;
    public final static int CONSTANT_16 = 15;
    public final static int CONSTANT_17 = 16;
    public final static int CONSTANT_18 = 17;
    public final static int CONSTANT_19 = 18;
    public final static int CONSTANT_20 = 19;
    public final static int CONSTANT_21 = 20;
    public final static int CONSTANT_22 = 21;
    public final static int CONSTANT_23 = 22;
    public final static int CONSTANT_24 = 23;
    public final static int CONSTANT_25 = 24;
    public final static int CONSTANT_26 = 25;
    public final static int CONSTANT_27 = 26;
    public final static int CONSTANT_28 = 27;
    public final static int CONSTANT_29 = 28;
    public final static int CONSTANT_30 = 29;
    public final static int CONSTANT_31 = 30;

    /**
     * Single bits: set with |, test with (flags & CONSTANT_33) != 0; all three together make 0x07.
     */
    public final static int CONSTANT_32 = 0x01;
    public final static int CONSTANT_33 = 0x02;
    public final static int CONSTANT_34 = 0x04;
    
    /**
     * Four bits, full mask 0x0F; since runs restart at 0x0001, CONSTANT_35, CONSTANT_39,
     * CONSTANT_43, CONSTANT_46, CONSTANT_49 and CONSTANT_52 all equal 1.
     */
    public final static int CONSTANT_35 = 0x0001;
    public final static int CONSTANT_36 = 0x0002;
    public final static int CONSTANT_37 = 0x0004;
    public final static int CONSTANT_38 = 0x0008;

    /**
     * Same bits as the run above, so by value alone an int built from one run cannot be told apart
     * from one built from the other.
     */
    public final static int CONSTANT_39 = 0x0001;
    public final static int CONSTANT_40 = 0x0002;
    public final static int CONSTANT_41 = 0x0004;
    public final static int CONSTANT_42 = 0x0008;

    /**
     * Three-bit run, full mask 0x07, repeated by the next two runs.
     */
    public final static int CONSTANT_43 = 0x0001;
    public final static int CONSTANT_44 = 0x0002;
    public final static int CONSTANT_45 = 0x0004;
    
    public final static int CONSTANT_46 = 0x0001;
    public final static int CONSTANT_47 = 0x0002;
    public final static int CONSTANT_48 = 0x0004;
    
    public final static int CONSTANT_49 = 0x0001;
    public final static int CONSTANT_50 = 0x0002;
    public final static int CONSTANT_51 = 0x0004;

    /**
     * Fourteen bits, 0x0001 to 0x2000, full mask 0x3FFF.
     */
    public final static int CONSTANT_52 = 0x0001;
    public final static int CONSTANT_53 = 0x0002;
    public final static int CONSTANT_54 = 0x0004;
    public final static int CONSTANT_55 = 0x0008;
    public final static int CONSTANT_56 = 0x0010;
    public final static int CONSTANT_57 = 0x0020;
    public final static int CONSTANT_58 = 0x0040;
    public final static int CONSTANT_59 = 0x0080;
    public final static int CONSTANT_60 = 0x0100;
    public final static int CONSTANT_61 = 0x0200;
    public final static int CONSTANT_62 = 0x0400;
    public final static int CONSTANT_63 = 0x0800;
    public final static int CONSTANT_64 = 0x1000;
    public final static int CONSTANT_65 = 0x2000;
    
    /**
     * Three bits again; CONSTANT_66 | CONSTANT_68 is 0x0005.
     */
    public final static int CONSTANT_66 = 0x0001;
    public final static int CONSTANT_67 = 0x0002;
    public final static int CONSTANT_68 = 0x0004;
    
    /**
     * Plain values, not bits: CONSTANT_69 is 0, and x & 0 is always 0, so it can only be matched
     * with ==.
     */
    public final static int CONSTANT_69 = 0;
    public final static int CONSTANT_70 = 1;
    public final static int CONSTANT_71 = 2;
    
    /**
     * Thirteen bits, 0x0001 to 0x1000, full mask 0x1FFF.
     */
    public final static int CONSTANT_72 = 0x0001;
    public final static int CONSTANT_73 = 0x0002;
    public final static int CONSTANT_74 = 0x0004;
    public final static int CONSTANT_75 = 0x0008;
    public final static int CONSTANT_76 = 0x0010;
    public final static int CONSTANT_77 = 0x0020;
    public final static int CONSTANT_78 = 0x0040;
    public final static int CONSTANT_79 = 0x0080;
    public final static int CONSTANT_80 = 0x0100;
    public final static int CONSTANT_81 = 0x0200;
    public final static int CONSTANT_82 = 0x0400;
    public final static int CONSTANT_83 = 0x0800;
    public final static int CONSTANT_84 = 0x1000;

    /**
     * Bits 0x0001 to 0x1000 follow name order until the last two.
     */
    public final static int CONSTANT_85 = 0x0001;
    public final static int CONSTANT_86 = 0x0002;
    public final static int CONSTANT_87 = 0x0004;
    public final static int CONSTANT_88 = 0x0008;
    public final static int CONSTANT_89 = 0x0010;
    public final static int CONSTANT_90 = 0x0020;
    public final static int CONSTANT_91 = 0x0040;
    public final static int CONSTANT_92 = 0x0080;
    public final static int CONSTANT_93 = 0x0100;
    public final static int CONSTANT_94 = 0x0200;
    public final static int CONSTANT_95 = 0x0400;
    public final static int CONSTANT_96 = 0x0800;
    public final static int CONSTANT_97 = 0x1000;
    /**
     * Value order departs from name order: CONSTANT_98 is 0x4000 and CONSTANT_99 is 0x2000; the
     * run's fifteen bits together give 0x7FFF.
     */
    public final static int CONSTANT_98 = 0x4000;
    public final static int CONSTANT_99 = 0x2000;

    /**
     * Same fourteen values as CONSTANT_52 to CONSTANT_65, full mask 0x3FFF.
     */
    public final static int CONSTANT_100 = 0x0001;
    public final static int CONSTANT_101 = 0x0002;
    public final static int CONSTANT_102 = 0x0004;
    public final static int CONSTANT_103 = 0x0008;
    public final static int CONSTANT_104 = 0x0010;
    public final static int CONSTANT_105 = 0x0020;
    public final static int CONSTANT_106 = 0x0040;
    public final static int CONSTANT_107 = 0x0080;
    public final static int CONSTANT_108 = 0x0100;
    public final static int CONSTANT_109 = 0x0200;
    public final static int CONSTANT_110 = 0x0400;
    public final static int CONSTANT_111 = 0x0800;
    public final static int CONSTANT_112 = 0x1000;
    public final static int CONSTANT_113 = 0x2000;
    
    /**
     * Ten bits, full mask 0x03FF.
     */
    public final static int CONSTANT_114 = 0x0001;
    public final static int CONSTANT_115 = 0x0002;
    public final static int CONSTANT_116 = 0x0004;
    public final static int CONSTANT_117 = 0x0008;
    public final static int CONSTANT_118 = 0x0010;
    public final static int CONSTANT_119 = 0x0020;
    public final static int CONSTANT_120 = 0x0040;
    public final static int CONSTANT_121 = 0x0080;
    public final static int CONSTANT_122 = 0x0100;
    public final static int CONSTANT_123 = 0x0200;
    
    /**
     * Three four-bit runs, each with full mask 0x0F.
     */
    public final static int CONSTANT_124 = 0x0001;
    public final static int CONSTANT_125 = 0x0002;
    public final static int CONSTANT_126 = 0x0004;
    public final static int CONSTANT_127 = 0x0008;
    
    public final static int CONSTANT_128 = 0x0001;
    public final static int CONSTANT_129 = 0x0002;
    public final static int CONSTANT_130 = 0x0004;
    public final static int CONSTANT_131 = 0x0008;

    public final static int CONSTANT_132 = 0x0001;
    public final static int CONSTANT_133 = 0x0002;
    public final static int CONSTANT_134 = 0x0004;
    public final static int CONSTANT_135 = 0x0008;

    /**
     * Starts at 0x0040, skipping 0x0010 and 0x0020: bits 6 to 14, full mask 0x7FC0.
     */
    public final static int CONSTANT_136 = 0x0040;
    public final static int CONSTANT_137 = 0x0080;
    public final static int CONSTANT_138 = 0x0100;
    public final static int CONSTANT_139 = 0x0200;
    public final static int CONSTANT_140 = 0x0400;
    public final static int CONSTANT_141 = 0x0800;
    public final static int CONSTANT_142 = 0x1000;
    public final static int CONSTANT_143 = 0x2000;
    public final static int CONSTANT_144 = 0x4000;

    /**
     * Picks up at the next bit after CONSTANT_144, reaching 0x80000; both runs together span
     * 0xFFFC0, beyond the 16 bits of a short.
     */
    public final static int CONSTANT_145 = 0x8000;
    public final static int CONSTANT_146 = 0x10000;
    public final static int CONSTANT_147 = 0x20000;
    public final static int CONSTANT_148 = 0x40000;
    public final static int CONSTANT_149 = 0x80000;

    /**
     * Bits 0x0001 to 0x0800; with the combined mask below, flags 0x0101 & CONSTANT_162 gives
     * 0x0100, nonzero, so at least one of the five bits is set.
     */
    public final static int CONSTANT_150 = 0x0001;
    public final static int CONSTANT_151 = 0x0002;
    public final static int CONSTANT_152 = 0x0004;
    public final static int CONSTANT_153 = 0x0008;
    public final static int CONSTANT_154 = 0x0010;
    public final static int CONSTANT_155 = 0x0020;
    public final static int CONSTANT_156 = 0x0040;
    public final static int CONSTANT_157 = 0x0080;
    public final static int CONSTANT_158 = 0x0100;
    public final static int CONSTANT_159 = 0x0200;
    public final static int CONSTANT_160 = 0x0400;
    public final static int CONSTANT_161 = 0x0800;
    // CONSTANT_157 through CONSTANT_161 combined
    public final static int CONSTANT_162 = 0x0F80;
    /**
     * Single bits resume at 0x1000 up to 0x10000, leaving CONSTANT_162 as the group's only value
     * that is not a power of two.
     */
    public final static int CONSTANT_163 = 0x1000;
    public final static int CONSTANT_164 = 0x2000;
    public final static int CONSTANT_165 = 0x4000;
    public final static int CONSTANT_166 = 0x8000;
    public final static int CONSTANT_167 = 0x10000;

    /**
     * Six bits, full mask 0x3F.
     */
    public final static int CONSTANT_168 = 0x0001;
    public final static int CONSTANT_169 = 0x0002;
    public final static int CONSTANT_170 = 0x0004;
    public final static int CONSTANT_171 = 0x0008;
    public final static int CONSTANT_172 = 0x0010;
    public final static int CONSTANT_173 = 0x0020;

    public final static int CONSTANT_174 = 0x0001;
    public final static int CONSTANT_175 = 0x0002;
    /**
     * CONSTANT_176 equals CONSTANT_174 | CONSTANT_175, so (x & CONSTANT_176) != 0 when either bit
     * is set, but equals CONSTANT_176 only when both are.
     */
    public final static int CONSTANT_176 = 0x0003;

    /**
     * Last pair of bits; their OR, 0x3, equals CONSTANT_176.
     */
    public final static int CONSTANT_177 = 0x0001;
    public final static int CONSTANT_178 = 0x0002;
}
