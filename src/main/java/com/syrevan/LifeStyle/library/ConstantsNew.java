/*
 * Collects the app's shared settings as public static members of one class: server endpoint paths,
 * numeric codes, image storage prefixes, weekday tables and a few mutable flags. The string
 * endpoints are relative PHP paths, most carrying a method query parameter, and sit beside an
 * absolute base address. The integer codes mostly come in families where a request value N is
 * followed by outcome values N+1 and N+2. The weekday map and list are parallel tables kept in the
 * same order. The last three fields are non-final statics, so any code can change them and every
 * later reader in the same process sees the new value.
 */
package com.syrevan.LifeStyle.library;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every member is static, so callers reach them through the class name. None of them depends on
 * another at initialization, so declaration order has no effect on their values.
 */
public class ConstantsNew {

    /**
     * Absolute address ending in a slash. The relative paths below have no leading slash, so if
     * they are joined to it by plain concatenation the result has exactly one separator.
     */
    public final static String BASE_URL_HTTP = "https://www.fitness-service.example/app/";


    /**
     * Most endpoint paths take the form script.php?method=name. Because the query string already
     * starts with "?", any extra parameter appended to one of them must begin with "&", or the
     * server will read a second "?" as part of the method value.
     */
    public final static String  REGIST = "apiUsers.php?method=createEmployeeAccount";
    public final static String  GENERATE_ACCESS_TOKEN = "apiUsers.php?method=generateTokenByEmployee";
    public final static String  FORGOT_PASSWORD_URL = "apiUsers.php?method=generateTokenToRecoverPassword";
    public final static String  FORGOT_PASSWORD_WITH_EMAIL_URL = "apiUsers.php?method=generateTokenToRecoverPasswordWithEmail";
    public final static String  TASK_OPERATION = "apiTasks.php?method=tasksOperation";
    public final static String  CHANGE_MANAGER = "apiUsers.php?method=updateClientsResponsables";
    public final static String  CONFIRM_RESERV = "apiGroupClasses.php?method=updateConfirmationStatusOfReserv";
    public final static String  URL_GROUP_CLASSES_MAKE_PRERESERVE = "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses";
    public final static String  URL_GROUP_CLASSES_REMOVE_WAIT_LIST = "apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass";
    public final static String  ADD_RESERVATION_OF_CLIENT = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses";
    public final static String  ADD_RESERVATION_OF_CLIENT_GUEST = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesGuestMember";
    public final static String  REMOVE_BLOCK = "apiGroupClasses.php?method=removeBlockClientMakePreReservationsToGroupClasses";
    public final static String  ADD_PRE_RESERVATION_PT = "apiPTServices.php?method=addPreReservationOfPtByEmployee";
    public final static String  CANCEL_PRE_RESERVATION_PT = "apiPTServices.php?method=cancelMultiplePreReservations";
    public final static String  CONFIRM_PRE_RESERVATION_PT = "apiPTServices.php?method=confirmClientReservation";
    public final static String  ADD_NEW_PLAN = "api.php?method=addNewTrainingPlan";
    public final static String  ADD_TASK = "apiTasks.php?method=addTaskToEmployee";
    public final static String  EDIT_TASK = "apiTasks.php?method=updateDateTimeOfTask";
    public final static String  UPDATE_TASK = "apiTasks.php?method=updateTask";
    public final static String  UPDATE_TASKS_ARCHIVED_STATUS = "apiTasks.php?method=updateTasksArchivedStatus";
    public final static String  TASKS_UPDATE_OBSERVATIONS_NEW = "apiTasks.php?method=addTaskObservation";
    public final static String  SAVE_CORPORAL_IMAGES = "apiUsers.php?method=addClientImagesOfBody";
    /**
     * Unlike most neighbours, this path and the next name a PHP script directly with no method
     * parameter, so any query string added to them must start with "?".
     */
    public final static String  ADD_CORPORAL_IMAGES = "aws_sdk/aws-php-sample/sample.php";
    public final static String  ADD_IMAGE_TO_NOTIFICATION = "aws_sdk/aws-php-sample/addImageToNotification.php";
    public final static String  CREATE_STANDARD_TRAINING_PLAN = "api.php?method=createStandardTrainingPlan";
    public final static String  GET_TRAINING_PLAN_NEW = "api.php?method=getTrainingPlanInformationById";
    public final static String  CONFIRM_RESERVATION = "apiCalendarAndSchedule.php?method=updateConfirmationStatusOfReservation";
    public final static String  ADD_GENERIC_RESERVATION = "apiCalendarAndSchedule.php?method=addGenericReservation";
    public final static String  REMOVE_GENERIC_RESERVATION = "apiCalendarAndSchedule.php?method=deleteRoomReservation";
    public final static String  SAVE_HORARIO_FUNCIONARIO = "apiCalendarAndSchedule.php?method=saveHorarioFuncionario";
    public final static String  ARCHIVE_MESSAGE = "apiPushNotifications.php?method=updateArchiveStatus";
    public final static String  GET_BLOCKS_OF_TIME = "apiCalendarAndSchedule.php?method=getRoomBlocks";
    public final static String  GET_BLOCK_RESERVATION_TYPES = "apiCalendarAndSchedule.php?method=getBlocksReservationTypes";
    public final static String  GET_BLOCKS_DETAILS = "apiCalendarAndSchedule.php?method=getRoomBlockDetails";
    public final static String  UPDATE_SCHEDULE_RESTRICTIONS = "apiCalendarAndSchedule.php?method=updateScheduleRestrictions";
    public final static String  MANAGE_TASL_REMINDER = "apiCalendarAndSchedule.php?method=manageTaskReminder";
    public final static String  GET_ALL_CONFIRMATION_STATUS = "apiTasks.php?method=getConfirmationStatus";
    public final static String  GET_ALL_MOBILE_FILTERS= "apiDynamicFilters.php?method=getAllMobileFilters";
    public final static String  URL_GET_DETAILS_GROUP_CLASSES = "apiGroupClassesCalendar.php?method=getWeeklyGroupClassReservations";
    public final static String  URL_GET_HISTORIC_OF_EVOLUTIONS_BY_PARAMETER = "api.php?method=getHistoricOfEvolutionsByParameterNew";
    public final static String  URL_ADD_EVOLUTIONS = "api.php?method=addEvolutions";
    public final static String  URL_UPDATE_EVOLUTIONS = "api.php?method=updateEvolutions";
    public final static String  CREATE_PHY_EVAL = "apiPhysicalEvaluation.php?method=createPhysicalEvaluation";
    public final static String  GET_ALL_PHY_EVAL = "apiPhysicalEvaluation.php?method=getAllPhysicalEvaluations";
    public final static String  GET_ALL_PHY_EVALUATIONS_ANS = "apiPhysicalEvaluation.php?method=getAllPhysicalEvaluationAnswers";
    public final static String  GET_ALL_PHY_EVALUATIONS_VARS = "apiPhysicalEvaluation.php?method=getAllPhysicalEvaluationActiveVariables";
    public final static String  UPDATE_PHY_EVAL = "apiPhysicalEvaluation.php?method=updatePhysicalEvaluation";
    public final static String  DELETE_PHY_EVAL = "apiPhysicalEvaluation.php?method=deletePhysicalEvaluation";
    public final static String  GET_PHY_EVALUATIONS_TO_CREATE = "apiPhysicalEvaluation.php?method=getPhysicalEvaluationToCreateMobile";
    public final static String  GET_PHY_EVALUATIONS_TO_UPDATE = "apiPhysicalEvaluation.php?method=getPhysicalEvaluationToUpdateMobile";
    public final static String  GET_ALL_PHYSICAL_EVALUATIONS = "apiPhysicalEvaluation.php?method=getPhysicalEvaluationsEmployeesApp";
    public final static String  GET_ALL_CLIENT_BODY_IMAGES = "apiUsers.php?method=getAllClientImagesOfBody";
    public final static String  CREATE_ANAMNESE_ANSWERS = "apiAnamnese.php?method=createAnamneseInquiry";
    public final static String  UPDATE_ANAMNESE_ANSWERS = "apiAnamnese.php?method=updateAnamneseInquiry";
    public final static String  GET_ALL_ANAMNESE_ANSWERS = "apiAnamnese.php?method=getAnamneseAnswersClient";
    public final static String  GET_ALL_STRAT_ANSWERS = "apiAnamnese.php?method=getRiskStratificationData";
    public final static String  GET_RESERV_CONFIGS = "apiCalendarAndSchedule.php?method=getAllCalendarConfigurationsForClientApp";
    public final static String  GET_PLAN_FINALIZATION_PREVIEW= "api.php?method=getPlanFinalizationPreview";
    public final static String  GET_ALL_OPEN_TRAINING_PLAN_AND_CHALLENGES= "api.php?method=getAllTrainingPlanThatProfCanOpen";
    public final static String  CREATE_TRAIN_PLAN_WITH_EXERCICES= "api.php?method=createTrainingPlan";
    public final static String  GET_TRAIN_PLAN= "api.php?method=getTraininPlanMobileByID";
    public final static String  GET_TRAIN_ALL_PRE_DEF_PLAN= "api.php?method=getNamesOfPreDefinedTrainingPlansOfEmployee";
    public final static String  GET_TRAIN_PRE_DEF_PLAN= "api.php?method=getPreDefinedTrainingPlanOfEmployeeOrGym";
    public final static String  ADD_EXE_TO_PLAN= "api.php?method=addAllExercisesToTrainingPlan";
    public final static String  START_TRAINING_PLAN= "api.php?method=startTrainningPlan";
    public final static String  UPDATE_TRAIN_PLAN_WITH_EXERCICES= "api.php?method=updateTrainingPlanAndExercises";
    public final static String  UPDATE_PLAN= "api.php?method=updateTrainingPlan";
    public final static String  DELETE_PLAN= "api.php?method=deleteTrainingPlan";
    public final static String  UPDATE_EXERCISE_STATE= "api.php?method=updateExerciseFinalizedState";
    public final static String  GET_ALL_REF_CARGOS= "apiUsers.php?method=getREF_Cargos";
    public final static String  GET_ALL_REF_TIPO_HORARIO= "apiCalendarAndSchedule.php?method=getScheduleTypeByRole";
    public final static String  GET_ALL_EMPLOYEES_GYM = "apiUsers.php?method=getAllEmployeesOfGym";
    public final static String  GET_GROUP_CLASSES = "apiGroupClasses.php?method=getAllGroupClassesOfGym";
    public final static String  GET_AVAILABILITY_PT = "apiPTServices.php?method=getPtAvailabilityOfEmployee";
    public final static String  GET_CALENDAR_AND_SCHEDULE = "apiCalendarAndSchedule.php?method=getCalendarAndSchedulesMobileNew";
    /**
     * Differs from the constant above only in the method name on the same script, so the two are
     * separate server operations and not aliases.
     */
    public final static String  GET_CALENDAR_AND_SCHEDULE2 = "apiCalendarAndSchedule.php?method=getCalendarAndSchedules";
    public final static String  GET_LIVE_LOTATIO = "apiCalendarAndSchedule.php?method=getLiveGymLotation";
    public final static String  SAVE_TRAIN_DAYS = "api.php?method=updateTrainningDaysOfClient";
    public final static String  GET_ALL_TRAIN_DAYS = "api.php?method=getAllTrainningDaysOfClient";
    public final static String  GET_DATA_BASE_DATA = "api.php?method=getDatabaseData";
    public final static String  GET_ALL_EXERCISES = "api.php?method=getExercisesMobile";
    public final static String  GET_ALL_TRAIN_PLAN_HISTORY = "api.php?method=getHistoricalOfTrainingPlan";
    public final static String  GET_ALL_CHALLENGES_WITH_RANKING = "api.php?method=getAllChallengeWithRanking";
    public final static String  GET_CLIENT_EVALUATION_GOALS = "apiGoals.php?method=getClientPhysicalEvaluationGoalsMobile";
    public final static String  GET_ALL_TASK_TYPES = "apiTasks.php?method=getAllTaskTypeByEmployee";
    public final static String  getTasksByPage = "apiTasks.php?method=getTasksByPage";
    /**
     * Holds a bare word rather than a script path or query, so it is not meant to be joined to the
     * base address like the constants around it.
     */
    public final static String  CLASS_PLANO_AULAS_GRUPO = "AulasGrupo";
    public final static String  EDIT_USER_INFORMATION = "apiUsers.php?method=updateEmployeeMobile";
    public final static String  GET_RANKING_OF_CHALLENGE = "api.php?method=getRankingOfChallenge";

    //Request Codes
    public final static int EDIT_GENERAL_INFO = 10000;
    /**
     * No two of the numeric codes in this class share a value; keep any new code distinct so a
     * handler that switches on several of these families cannot confuse them.
     */
    public final static int ADD_EXERCISE = 30000;
    public final static int EDIT_EXERCISE = 20000;
    public final static int EDIT_VALUES = 40000;
    public final static int ADD_EVENT_REQUEST_CODE = 200;
    public final static int ADD_TASK_REQUEST_CODE = 400;
    public final static int EDIT_EVENT_REQUEST_CODE = 300;
    public final static int EDIT_TASK_REQUEST_CODE = 500;
    /**
     * The two codes after this one are its outcomes. The values run 600, then 602 for no update
     * and 601 for update, so the update case is the lower number even though it is declared
     * second.
     */
    public final static int WEB_CLOSE_TASK = 600;
    public final static int WEB_CLOSE_TASK_RESPONSE_NO_UPDATE = 602;
    public final static int WEB_CLOSE_TASK_RESPONSE_UPDATE = 601;



    //Result codes
    public final static int EXERCISE_SUCCESS = 10001;
    /**
     * Request 100 pairs with success 101 and no success 102, following the N, N+1, N+2 pattern
     * used again by the notification family at 1000.
     */
    public final static int REQUEST_TASK_EDITOR = 100;
    public final static int SUCCESS_TASK_EDITOR = 101;
    public final static int NO_SUCCESS_TASK_EDITOR = 102;
    /**
     * The notification family extends the pattern past two outcomes: 1001 and 1002 report success
     * or failure, while 1003 and 1004 report a delete or an archive of the notification.
     */
    public static final int SEND_NOTIFICATION_REQUEST_CODE = 1000;
    public static final int SEND_NOTIFICATION_REQUEST_SUCCESS = 1001;
    public static final int SEND_NOTIFICATION_REQUEST_NO_SUCCESS = 1002;
    public static final int SEND_NOTIFICATION_REQUEST_DELETE_NOTIFICATION = 1003;
    public static final int SEND_NOTIFICATION_REQUEST_ARCHIVE_NOTIFICATION = 1004;


    //Class Implement Constants
    public final static String EVALUATION_GOALS_BASE_URL = "charts/lineChart/indexGoalRealValueMobile.php?";


    /**
     * Standard MIME type for JPEG, matching image uploads sent as .jpg data.
     */
    public final static String CONTENT_TYPE_IMAGE = "image/jpeg";
    /**
     * Storage prefixes on Amazon S3 that end in a slash, so a file key can be appended directly to
     * form a full object address.
     */
    public final static String AMAZON_BODY_IMAGES_URL = "https://s3.amazonaws.com/example-bucket/images/LifeStyle/users/body_images/";
    public final static String   AMAZON_USER_IMAGES_URL_MESSAGEES = "https://s3.amazonaws.com/example-bucket/images/LifeStyle/message_media/";
    /**
     * Unlike the two S3 prefixes above, this thumbnail prefix points at the app server host, so
     * thumbnails and full media are fetched from different places.
     */
    public final static String AMAZON_USER_IMAGES_URL_MESSAGES_SERVER_THUMB = "https://fitness-service.example/Tests/Media/Thumb/";

    //Reservation Constants
    public final static Integer PRE_RESERVES_REQUEST_CODE = 3000;
    public final static Integer PRE_RESERVES_REQUEST_SUCCESS = 3001;
    public final static Integer PRE_RESERVES_REQUEST_NO_SUCCESS = 30012;


    /**
     * Also boxed Integer, with the same comparison rule; request 4000 has outcomes 4001 for reload
     * and 4002 for no reload.
     */
    public static final Integer OPEN_BLOCK_DETAILS_REQUEST_CODE = 4000;
    public static final Integer OPEN_BLOCK_DETAILS_RELOAD = 4001;
    public static final Integer OPEN_BLOCK_DETAILS_NO_RELOAD = 4002;
    /**
     * Double-brace initialization creates an anonymous HashMap subclass whose instance initializer
     * runs the puts once, when the class is loaded. The final modifier fixes only the reference;
     * any code can still add, remove or replace entries.
     */
    public final static HashMap<String, Integer> WEEK_DAYS_ID =  new HashMap<String, Integer>() {{

        // The first entry maps to -1, outside the 0 to 6 range of the seven days, so a consumer
        // can tell it apart from a real day.
        put("Todos", -1);
        put("Segunda", 0);
        put("Terça", 1);
        put("Quarta", 2);
        put("Quinta", 3);
        put("Sexta", 4);
        // Keys must match exactly: this one has no accent, so a lookup of the accented spelling
        // returns null, and unboxing that null to int throws NullPointerException.
        put("Sabado", 5);
        put("Domingo", 6);
       }};

    /**
     * Same order as the map above, so a name's list index equals its map value plus one. For
     * example "Terça" sits at index 2 and maps to 1, and the first entry sits at index 0 and maps
     * to -1. Keep the two tables in step when editing either.
     */
    public final static ArrayList<String> WEEK_DAYS = new ArrayList<String>() {{
        add("Todos");
        add("Segunda");
        add("Terça");
        add("Quarta");
        add("Quinta");
        add("Sexta");
        add("Sabado");
        add("Domingo");
    }};

    /**
     * Membership is tested by exact, case-sensitive string equality when contains is used, so the
     * stored value must be spelled exactly as it will be compared.
     */
    public final static ArrayList<String> HIDE_NEXT_EVALUDATION_DATE = new ArrayList<String>() {{
        add("VilaFit");
    }};




    /**
     * Starts true. Being non-final and static, a change made anywhere persists for every later
     * reader until the process ends.
     */
    public static Boolean canMediaFullScreenOpen = true;
    /**
     * Boxed Integer starting at 0; as with the reservation codes, compare it by value rather than
     * with == against another Integer.
     */
    public static Integer closeTaskProduction = 0;


    /**
     * Starts false and stays false until some code assigns it, after which every later read sees
     * the new value.
     */
    public static Boolean canUpdateClubPreDefinedPlans = false;



}
