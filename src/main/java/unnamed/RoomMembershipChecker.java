/*
 * Decides whether a membership request may join a virtual class and returns the outcome in a
 * ConferenceHolder. The class is looked up by name and checked for a valid time and free seats.
 * The requester is then authenticated as a teacher or student assigned to that class. Every
 * rejection returns early with reason set and conference left unassigned; only a request that
 * passes all checks gets holder.conference.
 */
package unnamed;

import com.ixberel.ets.Student;
import com.ixberel.ets.Teacher;
import com.ixberel.ets.VClass;
import com.ixberel.wpcommon.MembershipRequest;

import java.util.Vector;

public final class RoomMembershipChecker implements RequestFactory
{

    public final ConferenceHolder createHandler(RoomRegistry sessions, ConferenceRoom lobby, String callId, MembershipRequest req)
    {
        ConferenceHolder holder = new ConferenceHolder();

        // The first two characters of group are dropped, so "abMath" names the class "Math"; a
        // group shorter than two characters throws.
        String vclassName = req.group.substring(2);
        VClassRepository roomRepository = new VClassRepository();
        VClass conf = roomRepository.findVClass(vclassName);
        if (conf == null)
        {
            holder.reason = "no retry";
            return holder;
        }

        if (!conf.isNowValidTime())
        {
            holder.reason = "no retry";
            return holder;
        }

        // A seat limit equal to the current user count rejects: a limit of 30 with 30 users in the
        // lobby refuses the next one.
        int nUsers = conf.getSeat();
        if (nUsers <= lobby.countUsers())
        {
            holder.reason = "seat limit exceeded";
            return holder;
        }

        req.userInfo.getUsername();

        // Without help information no role can be checked, so the request is rejected with an
        // empty reason.
        if (req.helpInfo == null)
        {
            holder.reason = "";
            return holder;
        }
        else
        {
            // helpInfo carries a role prefix followed by an identifier: the part after Teacher or
            // Student goes to the lookup, and any other prefix is rejected.
            if (req.helpInfo.startsWith("Teacher"))
            {
                TeacherQuery teacherQuery = new TeacherQuery();
                Teacher teacher = teacherQuery.getTeacher(req.helpInfo.substring("Teacher".length()));
                // A missing password, or one that differs from the stored one, rejects the
                // request.
                if (teacher == null || req.password == null || !req.password.equals(teacher.getPassword()))
                {
                    holder.reason = "";
                    return holder;
                }

                String teachername = teacher.getName();
                boolean isExist = false;
                VClassQuery q = new VClassQuery();
                // Membership is checked by class name among the classes this call returns for the
                // arguments 0 and 1000; a class outside that result counts as not assigned.
                Vector vClasses = q.getClassesByTeacher(teacher.getID(), 0, 1000);
                int nCount = vClasses.size();
                for (int i = 0; i < nCount; i++)
                {
                    VClass vclass = (VClass) vClasses.elementAt(i);
                    if (vclass.getName().equals(vclassName))
                    {
                        isExist = true;
                        break;
                    }
                }
                if (isExist == false)
                {
                    holder.reason = "";
                    return holder;
                }
            }
            else if (req.helpInfo.startsWith("Student"))
            {
                StudentDao studentDao = new StudentDao();
                // Student requests go through the same password and class-name checks, using the
                // student's classes.
                Student student = studentDao.findStudent(req.helpInfo.substring("Student".length()));
                if (student == null || req.password == null || !req.password.equals(student.getPassword()))
                {
                    holder.reason = "";
                    return holder;
                }

                String studentName = student.getName();
                boolean isExist = false;
                VClassQuery q = new VClassQuery();
                Vector vClasses = q.getClassesByStudent(student.getID(), 0, 1000);
                int nCount = vClasses.size();
                for (int i = 0; i < nCount; i++)
                {
                    VClass vclass = (VClass) vClasses.elementAt(i);
                    if (vclass.getName().equals(vclassName))
                    {
                        isExist = true;
                        break;
                    }
                }
                if (isExist == false)
                {
                    holder.reason = "";
                    return holder;
                }
            }
            else
            {
                holder.reason = "";
                return holder;
            }

        }

        holder.conference = conf;
        return holder;
    }
}
