package info.callaro.sim;

public final class R {
    public static final class array {
        public static final int languagecodes=0x7f050001;
        public static final int languages=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int settings=0x7f020001;
    }
    public static final class id {
        public static final int question_label=0x7f070001;
        public static final int text=0x7f070000;
    }
    public static final class layout {
        public static final int intro=0x7f030000;
        public static final int main=0x7f030001;
        public static final int question=0x7f030002;
    }
    public static final class raw {
        public static final int answer=0x7f040000;
        public static final int objective=0x7f040001;
        public static final int question=0x7f040002;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int close_de=0x7f060021;
        public static final int close_en=0x7f060022;
        public static final int copyright_de=0x7f060005;
        public static final int copyright_en=0x7f060006;
        public static final int correct_answer_de=0x7f060019;
        public static final int correct_answer_en=0x7f06001a;
        public static final int correct_answer_regex_de=0x7f06001b;
        public static final int correct_answer_regex_en=0x7f06001c;
        public static final int count_questions_de=0x7f060003;
        public static final int count_questions_en=0x7f060004;
        public static final int create_db=0x7f060001;
        public static final int enable_freetext_de=0x7f06001f;
        public static final int enable_freetext_en=0x7f060020;
        public static final int evaluation_text_de=0x7f06000f;
        public static final int evaluation_text_en=0x7f060010;
        public static final int finish_exam_de=0x7f06000b;
        public static final int finish_exam_en=0x7f06000c;
        public static final int importing_de=0x7f060025;
        public static final int importing_en=0x7f060026;
        public static final int language_select_de=0x7f060011;
        public static final int language_select_en=0x7f060012;
        public static final int no_de=0x7f06002f;
        public static final int no_en=0x7f060030;
        public static final int no_question_de=0x7f060017;
        public static final int no_question_en=0x7f060018;
        public static final int percent_de=0x7f060027;
        public static final int percent_en=0x7f060028;
        public static final int percentoverall_de=0x7f060029;
        public static final int percentoverall_en=0x7f06002a;
        public static final int preferences_de=0x7f06001d;
        public static final int preferences_en=0x7f06001e;
        public static final int question_available_de=0x7f060007;
        public static final int question_available_en=0x7f060008;
        public static final int random_question_de=0x7f060015;
        public static final int random_question_en=0x7f060016;
        public static final int save_de=0x7f06002b;
        public static final int save_en=0x7f06002c;
        public static final int save_score_de=0x7f060031;
        public static final int save_score_en=0x7f060032;
        public static final int show_evaluation_de=0x7f06000d;
        public static final int show_evaluation_en=0x7f06000e;
        public static final int show_questions_de=0x7f060009;
        public static final int show_questions_en=0x7f06000a;
        public static final int time_over_message_de=0x7f060013;
        public static final int time_over_message_en=0x7f060014;
        public static final int upgrade_db=0x7f060002;
        public static final int wait_de=0x7f060023;
        public static final int wait_en=0x7f060024;
        public static final int yes_de=0x7f06002d;
        public static final int yes_en=0x7f06002e;
    }
}
