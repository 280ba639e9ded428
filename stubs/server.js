// Stand-in for the school's backend, which can't be had: one HTTPS server on 127.0.0.1:443 that answers
// every host name the app calls (dispatched by Host header, method and path) and the Socket.IO pop-quiz
// room on quiz.example. State is kept in memory, seeded from data.json; start.sh / stop.sh run it.
// Its own endpoints (under /stub/) stand for the other parties: students answering, the quiz server
// moving a room on, the institute admin, and file storage.
'use strict';
const fs = require('fs'), https = require('https'), crypto = require('crypto'), path = require('path');

const SPRING = 'spring.school-board.example', PLATFORM = 'platform.school-board.example',
  NODE = 'node.school-board.example', AI = 'ai.school-board.example', API = 'api.example',
  QUIZ = 'quiz.example', CONTENT = 'content.service.example', NODE_CLS = 'node.classroom.example',
  QUIZ_CLS = 'quiz.classroom.example', POPQUIZ = 'quiz.school-board.example';
const HOSTS = [SPRING, PLATFORM, NODE, AI, API, QUIZ, CONTENT, NODE_CLS, QUIZ_CLS, POPQUIZ];
if (process.argv[2] === '--hosts') { console.log(HOSTS.join(' ')); process.exit(0); }

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const inst = seed.institute;
const T0 = Date.now(), MIN = 60000, DAY = 86400000;
// The backend writes India time marked as UTC; the app takes 5h30m off again (TeachersAdapter).
const ist = t => new Date(t + 19800000).toISOString();
const stamp = () => ist(Date.now());
const START = stamp();
const hms = ms => { const s = Math.round(ms / 1000); return [s / 3600 | 0, (s / 60 | 0) % 60, s % 60].map(n => String(n).padStart(2, '0')).join(':'); };
const secs = t => String(t).split(':').reduce((a, n) => a * 60 + Number(n), 0);

const fresh = () => {
  const s = { staffLessons: [], recordings: new Map(), files: new Map(), quota: Infinity, delay: 0, answers: new Map(), completed: new Set(),
    diagrams: new Set(), attendance: new Map(), setting: { ...seed.attendance_setting }, nextLesson: 5001, nextQuiz: 900, recalls: 0,
    quizzes: seed.quizzes.map(q => ({ ...q, quiz_ended: 0, staff_lesson_id: 0, created: START, scheduled_date: q.quiz_pub ? START.slice(0, 10) : '' })) };
  for (const a of seed.attendance) s.attendance.set(attKey({ ...a, attd_date: ist(T0 + a.day * DAY).slice(0, 10) }, a.student_id), a.has_attended);
  return s;
};
const attKey = (b, sid) => [b.classroom_id, b.subject_sub_id, b.lesson_id, b.attd_date, sid].join('|');
let S = fresh();

class R { constructor(code, body) { this.code = code; this.body = body; } }
const fail = (code, message) => new R(code, { message, statusCode: code });
const envelope = data => ({ data, message: 'pass', statusCode: 200, timestamp: Date.now() });
const pick = (o, keys) => Object.fromEntries(keys.map(k => [k, o[k]]));
const staffById = id => seed.staff.find(s => s.staff_id == id);
const classroom = id => seed.classrooms.find(c => c.classroom_id == id);
const subj = id => seed.subjects[id];
const planFor = (staff, cls, sub) => seed.plans.find(p => p.staff_id == staff && p.classroom_id == cls && p.subject_sub_id == sub);
const topicsOf = p => p.blocks.flatMap(b => b.topics);
const stu = s => ({ student_id: s.student_id, classroom_id: s.classroom_id, student_name: `${s.first_name} ${s.last_name}`,
  first_name: s.first_name, last_name: s.last_name, roll_no: s.roll_no, admission_no: s.admission_no,
  student_email: `${s.first_name}.${s.last_name}@students.riverside.example`.toLowerCase(), student_photo: '' });
const studentsOf = cls => seed.students.filter(s => s.classroom_id == cls).map(stu);

// ── sign in: a JWT signed with a key made at start ──
const KEY = crypto.randomBytes(32);
const b64 = o => Buffer.from(JSON.stringify(o)).toString('base64url');
const sign = s => crypto.createHmac('sha256', KEY).update(s).digest('base64url');
const jwt = s => { const h = b64({ alg: 'HS256', typ: 'JWT' }) + '.' + b64({ sub: String(s.staff_id), email: s.staff_email, institute_id: inst.institute_id, exp: (Date.now() / 1000 | 0) + 43200 }); return h + '.' + sign(h); };
function claims(req) {
  const [h, p, sig] = (req.headers.authorization || '').replace(/^Bearer /, '').split('.');
  if (!sig || sign(h + '.' + p) !== sig) return null;
  const c = JSON.parse(Buffer.from(p, 'base64url'));
  return c.exp * 1000 > Date.now() ? c : null;
}
const creds = b => seed.staff.find(s => s.staff_email === String(b.email || b.username || '').trim().toLowerCase() && s.password === b.password);

const routes = [];
const on = (hosts, method, pattern, fn, auth) => routes.push({ hosts: [].concat(hosts), method, fn, auth,
  re: new RegExp('^' + pattern.replace(/:(\w+)/g, '(?<$1>[^/]+)') + '$') });

on(SPRING, 'POST', '/user/do-login', ({ body }) => {
  const s = creds(body);
  if (!s) return fail(401, 'Invalid email or password');
  const { password, ...staff } = s;
  return { ...envelope({ login_status: { login_status: 'auth-success', user_roles: ['staff'] }, institute: inst, user_roles: ['staff'],
    staff: { ...staff, staff_photo: '', institute_photo: inst.institute_logo, ...pick(inst, ['institute_id', 'institute_academic_year_id', 'institute_board_id', 'institute_type_id']) } }) };
});
on(SPRING, 'POST', '/authenticate', ({ body }) => { const s = creds(body); return s ? { token: jwt(s) } : fail(401, 'Invalid email or password'); });

on(SPRING, 'GET', '/institute/get-institute-classrooms/:id', ({ params }) => params.id != inst.institute_id ? fail(404, 'Institute not found')
  : envelope(seed.classrooms.map(c => ({ ...pick(c, ['classroom_color', 'classroom_id', 'is_batch', 'classroom_section', 'classroom_name', 'classroom_std']),
    subjects: c.subjects.map(id => ({ subject_id: subj(id).subject_id, subject_sub_id: id, ...pick(subj(id), ['subject_name', 'subject_sub_name']) })), created_date: START }))), true);

function lessonRow(l) {
  const c = classroom(l.classroom_id), sb = subj(l.subject_sub_id), p = planFor(l.staff_id, l.classroom_id, l.subject_sub_id);
  const start = T0 + l.start * MIN, end = T0 + l.end * MIN, now = Date.now(), live = now > start && now < end;
  return { date: ist(start).slice(0, 10), staff_name: staffById(l.staff_id).staff_name, timing_id: l.timing_index, subject_id: sb.subject_id,
    timing_index: l.timing_index, classroom_id: l.classroom_id, subject_type: sb.subject_type, lesson_end_time: ist(end),
    chapter: p ? { chapter_id: p.chapter_id, staff_id: p.staff_id, chapter_name: p.chapter_name, pub_chap_name: p.chapter_name, day: p.icc_day, prep_percentage: p.prep, topic_data: topicsOf(p) } : null,
    staff_lesson: S.staffLessons.filter(x => x.publisher_lessonplan_id == l.lesson_id).pop() || null, current_class: live,
    lesson_id: l.lesson_id, subject_sub_name: sb.subject_sub_name, staff_photo: '', subject_sub_id: l.subject_sub_id,
    current_time_status: live ? 'ongoing' : now < start ? 'upcoming' : 'completed', lesson_start_time: ist(start), staff_id: l.staff_id,
    subject_name: sb.subject_name, time_to_go: hms(Math.max(0, start - now)), is_current: live,
    day: new Date(start + 19800000).toLocaleDateString('en-US', { weekday: 'long', timeZone: 'UTC' }), class_name: `${c.classroom_name} - ${c.classroom_section}` };
}
on(SPRING, 'GET', '/institute/get-institute-classroom-lessons/:id', ({ params }) => {
  if (!classroom(params.id)) return fail(404, 'Classroom not found');
  const ls = seed.lessons.filter(l => l.classroom_id == params.id);
  return envelope({ today: ls.filter(l => !l.tomorrow).map(lessonRow), tomorrow: ls.filter(l => l.tomorrow).map(lessonRow) });
}, true);

// ── the live class: a staff lesson per start, updated when the class ends (is_publish 0) ──
const meeting = sl => ({ data: { staff_lesson: sl }, message: 'pass', timestamp: Date.now(), statusCode: 200 });
// How long the class start keeps the teacher waiting (0 from the seed), as a slow server would.
on(SPRING, 'POST', '/stub/slow-start', ({ body }) => { S.delay = Number(body.ms); return { message: 'pass' }; });
on(SPRING, 'POST', '/teacher/create-teacher-meeting', async ({ body: b }) => {
  await new Promise(r => setTimeout(r, S.delay));
  const l = seed.lessons.find(l => l.lesson_id == b.lesson_id && l.classroom_id == b.classroom_id && l.staff_id == b.staff_id);
  if (!l) return fail(404, 'No such lesson for this teacher and classroom');
  if (l.tomorrow) return { data: null, message: 'Lesson is not scheduled for today', statusCode: 200 };
  let sl = S.staffLessons.find(x => x.publisher_lessonplan_id == l.lesson_id && !x.staff_lesson_ended);
  if (!sl) S.staffLessons.push(sl = { publisher_lessonplan_id: l.lesson_id, subject_id: b.subject_id, classroom_id: b.classroom_id,
    staff_lesson_is_live: 1, staff_lesson_comments: '', staff_lesson_status: 1, staff_lesson_quiz_active: 0, staff_lesson_published: b.is_publish,
    staff_lesson_id: S.nextLesson++, staff_lesson_ended: 0, subject_sub_id: b.subject_sub_id, staff_id: b.staff_id, chapter_id: b.chapter_id,
    topic_id: b.topic_id, created_date: stamp(), staff_lesson_topic: (planFor(l.staff_id, l.classroom_id, l.subject_sub_id) || {}).topic_name || '',
    staff_lesson_is_cam: 0, timestamp: stamp() });
  return meeting(sl);
}, true);
on(SPRING, 'PUT', '/teacher/update-teacher-meeting', ({ body: b }) => {
  const sl = S.staffLessons.find(x => x.staff_lesson_id == b.slesson_id && x.staff_id == b.staff_id);
  if (!sl) return fail(404, 'No such staff lesson');
  const live = b.is_publish ? 1 : 0;
  Object.assign(sl, { staff_lesson_published: live, staff_lesson_is_live: live, staff_lesson_ended: 1 - live, staff_lesson_status: live ? 1 : 2, timestamp: stamp() });
  return meeting(sl);
}, true);

on(SPRING, 'GET', '/teacher/get-teacher-classroom-students/:id', ({ params }) => classroom(params.id)
  ? { message: 'pass', data: studentsOf(params.id).map(({ classroom_id, ...s }) => s), statusCode: 200 } : fail(404, 'Classroom not found'), true);

// A recall question about one of the chapter's topics, asked in turn.
on(SPRING, 'POST', '/random-recall/get-recall-question/', ({ body: b }) => {
  const s = studentsOf(b.classroom_id).find(s => s.student_id == b.student_id);
  if (!s) return fail(404, 'Student not in this classroom');
  const p = seed.plans.find(p => p.classroom_id == b.classroom_id && p.subject_sub_id == b.subject_sub_id && p.chapter_id == b.chapter_id);
  const pairs = p ? p.blocks.flatMap(bl => bl.topics.map(t => [t, bl.text])) : [];
  if (!pairs.length) return { message: 'no-question', data: null };
  const n = S.recalls++, k = n % 3, [topic, text] = pairs[(s.student_id + n) % pairs.length];
  const hint = text.split(/(?<=\.)\s+/).find(x => x.toLowerCase().includes(topic.split(' ')[0].toLowerCase())) || null;
  return { message: 'pass', data: { question_id: p.topic_id * 100 + n, topic, hint, difficulty: ['easy', 'medium', 'hard'][k],
    question_text: [`What do you remember about ${topic}?`, `Explain ${topic} in your own words.`, `Give an example that shows ${topic}.`][k] } };
}, true);

// ── lesson plans, slides, 3D diagrams ──
function planRoute({ query: q }) {
  const p = planFor(q.staff_id, q.cls_id, q.subject_sub_id);
  if (!p || q.institute_id != inst.institute_id) return { data: [] };
  let t = 0;
  const data = p.blocks.map((b, i) => ({ icc_id: p.chapter_id * 10 + i, institute_id: inst.institute_id, institute_academic_year_id: inst.institute_academic_year_id,
    classroom_std: classroom(p.classroom_id).classroom_std, staff_id: p.staff_id, subject_id: subj(p.subject_sub_id).subject_id, subject_sub_id: p.subject_sub_id,
    chapter_id: p.chapter_id, topic_id: p.topic_id, lpbpab_id: 12619 + i, icc_day: p.icc_day, icc_status: 0, active_status: 1, created_user_id: p.staff_id,
    created_date: START, modified_user_id: p.staff_id, timestamp: START, lpbpab_name: b.name,
    generated_text: JSON.stringify({ text: b.text, time: b.time, day: `Day ${p.icc_day}`, topics: b.topics.map(n => ({ 'topic-id': p.topic_id * 10 + t++, topic_name: n })) }) }));
  return { data, names_dict: { chapter_index: 1, chapter_id: p.chapter_id, chapter_name: p.chapter_name, pub_chap_name: p.chapter_name,
    icc_day: p.icc_day, topic_index: 1, topic_id: p.topic_id, topic_name: p.topic_name } };
}
on(PLATFORM, 'GET', '/api/planner/get-current-course-lesson-plan/', planRoute, true);
on(AI, 'GET', '/ontology/api/planner/get-current-course-lesson-plan/', planRoute, true);

on(PLATFORM, 'GET', '/staff-lesson-slide-list-new/', ({ query: q }) => q.academic_year_id != inst.institute_academic_year_id ? []
  : seed.slides.filter(s => s.classroom_id == q.classroom_id && s.subject_sub_id == q.subject_sub_id && s.staff_id == q.staff_id).map(s => ({
    staff_lesson_slide_id: s.id, staff_lesson_id: 0, lpbpab_id: Number(q.lpbpab_id) || 0, staff_id: s.staff_id, classroom_id: s.classroom_id,
    academic_year_id: inst.institute_academic_year_id, subject_sub_id: s.subject_sub_id, staff_lesson_slide_path: s.path, staff_lesson_slide_name: s.name,
    staff_lesson_slide_type: s.type, staff_lesson_slide_size: s.size, created_date: START, timestamp: START })), true);

on(AI, 'POST', '/ontology/api/aao/3d-diagram/', ({ body: b }) => {
  const topic = String(b.topic || b.name || '').trim(), low = topic.toLowerCase();
  if (!topic) return new R(400, { status: 'error', message: 'topic is required' });
  const key = 'ai_' + crypto.createHash('sha1').update(low).digest('hex').slice(0, 12), cached = S.diagrams.has(key);
  S.diagrams.add(key);
  const plan = seed.plans.find(p => topicsOf(p).concat(p.topic_name).some(t => t.toLowerCase() === low));
  return { status: 'success', cached, key, message: cached ? 'Served from cache' : 'Diagram generated',
    diagram: { title: topic, chapter: plan ? plan.chapter_name : null, parts: plan ? topicsOf(plan).filter(t => t.toLowerCase() !== low) : [] } };
}, true);

// ── AI content: an answer made of the context sentences that share the most words with the prompt ──
on(CONTENT, 'POST', '/api/generate-content-auto/', ({ body: b }) => {
  const prompt = String(b.prompt || '').trim(), words = w => String(w).toLowerCase().match(/[a-z]{4,}/g) || [];
  if (!prompt || !String(b.generated_text || '').trim()) return new R(400, { data: { error: 'prompt and generated_text (the context) are required' } });
  const want = new Set(words(prompt));
  const hits = String(b.generated_text || '').split(/(?<=[.!?])\s+/).map(s => [s.replace(/["{}\[\]]/g, '').trim(), words(s).filter(w => want.has(w)).length])
    .filter(h => h[1]).sort((x, y) => y[1] - x[1]).slice(0, 3).map(h => `- ${h[0]}`);
  const content = `**${prompt}**\n\n` + (hits.length ? `From today's lesson:\n${hits.join('\n')}` : 'The lesson notes say nothing about this yet.');
  return { choices: [{ message: { content } }] };
});

// ── attendance ──
on(API, 'GET', '/get-institute-attendance-setting-secured/', ({ query: q }) => ({
  data: q.institute_id == inst.institute_id && q.institute_academic_year_id == inst.institute_academic_year_id
    ? [{ ...S.setting, institute_id: inst.institute_id, institute_academic_year_id: inst.institute_academic_year_id }] : [] }), true);
on(API, 'PUT', '/stub/attendance-setting', ({ body }) => Object.assign(S.setting, pick(body, Object.keys(S.setting).filter(k => k in body))));
on(NODE, 'POST', '/student/get-date-attendance-ajax', ({ body: b }) => studentsOf(b.classroom_id)
  .filter(s => s.student_name.toLowerCase().includes(String(b.q || '').toLowerCase())).map(student => {
    const v = S.attendance.get(attKey(b, student.student_id));
    return { student, attendance: v === undefined ? null : { has_attended: v } };
  }));
on(NODE, 'POST', '/student/mark-attendance', ({ body: b }) => {
  if (!studentsOf(b.classroom_id).some(s => s.student_id == b.student_id)) return fail(404, 'Student not in this classroom');
  if (!/^\d{4}-\d\d-\d\d$/.test(b.attd_date) || !['0', '1'].includes(String(b.has_attended))) return fail(400, 'Bad attendance mark');
  S.attendance.set(attKey(b, b.student_id), Number(b.has_attended));
  return { message: 'pass' };
});

// ── recordings and the file storage the Firebase stand-in uses ──
on(NODE, 'POST', '/slesson/save-recording', ({ body: b }) => {
  if (!S.staffLessons.some(x => x.staff_lesson_id == b.lesson_id)) return fail(404, 'No such staff lesson');
  if (!/^https?:\/\//.test(b.recording_url || '')) return fail(400, 'recording_url must be a URL');
  S.recordings.set(Number(b.lesson_id), b.recording_url);
  return { message: 'pass' };
}, true);
on(NODE, 'GET', '/stub/staff-lessons/:id', ({ params }) => {
  const sl = S.staffLessons.find(x => x.staff_lesson_id == params.id);
  return sl ? { ...sl, recording_url: S.recordings.get(sl.staff_lesson_id) || null } : fail(404, 'No such staff lesson');
});
// The store's quota in bytes (unlimited from the seed); an upload past it is refused, as a full bucket's would be.
on(NODE, 'POST', '/stub/storage-quota', ({ body }) => { S.quota = Number(body.bytes); return { message: 'pass' }; });
on(NODE, 'PUT', '/stub/storage/(?<name>.+)', ({ params, raw, req }) => {
  const used = [...S.files.values()].reduce((n, f) => n + f.bytes.length, 0);
  if (used + raw.length > S.quota) return fail(413, 'Storage quota exceeded');
  S.files.set(params.name, { bytes: raw, type: req.headers['content-type'] || 'application/octet-stream' });
  return { url: `https://${NODE}/stub/storage/${params.name}`, size: raw.length };
});
on(NODE, 'GET', '/stub/storage/(?<name>.+)', ({ params, res }) => {
  const f = S.files.get(params.name);
  if (!f) return fail(404, 'No such file');
  res.writeHead(200, { 'content-type': f.type }).end(f.bytes);
});

// ── quizzes: one question per quiz; published, cloned and ended as asked; results from the answers received ──
const QF = ['quiz_question_id', 'quiz_id', 'quiz_question_type_id', 'question_text', 'question_url', 'question_topic_text', 'question_pts',
  'question_status', 'question_time', 'student_attmp', 'student_correct', 'created_date', 'timestamp', 'staff_lesson_id', 'staff_id',
  'classroom_id', 'subject_id', 'subject_sub_id', 'chapter_id', 'quiz_title', 'scheduled_date', 'quiz_pub', 'quiz_ended'];
const answersOf = q => [...(S.answers.get(q.quiz_id) || [])];
const quizData = q => pick({ ...q, quiz_question_type_id: q.options.length === 2 ? 202 : 201, question_url: '', question_topic_text: q.topic, question_pts: 1,
  question_status: 1, student_attmp: answersOf(q).length, student_correct: answersOf(q).filter(a => a[1] === q.correct).length,
  created_date: q.created, timestamp: q.created, subject_id: subj(q.subject_sub_id).subject_id }, QF);
const entry = q => ({ quiz: quizData(q), options: q.options.map((t, i) => ({ quiz_question_option_id: q.quiz_question_id * 10 + i,
  quiz_question_id: q.quiz_question_id, question_option_text: t, question_option_url: '', question_option_index: i,
  question_option_correct: i === q.correct ? 1 : 0, created_date: q.created, timestamp: q.created })) });
const findQuiz = id => S.quizzes.find(q => q.quiz_id == id) || S.quizzes.find(q => q.quiz_question_id == id);
const inChapter = (q, cls, ch) => q.classroom_id == cls && (q.chapter_id == ch || q.day == ch);
const ofLesson = (q, p) => inChapter(q, p.cls, p.ch) && q.staff_id == p.staff && q.subject_sub_id == p.subsub;
const ended = (qs, how) => { qs.forEach(q => { q.quiz_ended = 1; }); return { message: how, affectedRows: qs.length }; };
const DAY_PATH = '/:sl/:cls/:staff/:sub/:subsub/:ch';

on(NODE_CLS, 'GET', '/quiz/get-pub-quiz2-day' + DAY_PATH, ({ params }) => S.quizzes.filter(q => q.quiz_pub && ofLesson(q, params)).map(entry));
on(NODE_CLS, 'GET', '/quiz/get-unpub-quiz2-day' + DAY_PATH, ({ params }) => S.quizzes.filter(q => !q.quiz_pub && ofLesson(q, params)).map(entry));
on(NODE_CLS, 'POST', '/quiz/pub-lsn-quiz-all', ({ body: b }) => {
  const qs = S.quizzes.filter(q => !q.quiz_pub && ofLesson(q, { cls: b.clrId, ch: b.chpId, staff: b.staffId, subsub: b.subSubId }));
  qs.forEach(q => Object.assign(q, { quiz_pub: 1, scheduled_date: b.pubDate, staff_lesson_id: b.id }));
  return { message: qs.length ? 'pass' : 'nothing to publish', affectedRows: qs.length, changedRows: qs.length, warningCount: 0 };
});
on(NODE_CLS, 'POST', '/quiz/clone-quiz', ({ body: b }) => {
  const src = S.quizzes.find(q => q.quiz_id == b.id);
  if (!src || !classroom(b.classroom_id)) return fail(404, 'No such quiz or classroom');
  const id = S.nextQuiz++;
  S.quizzes.push({ ...src, quiz_id: id, quiz_question_id: id * 10 + 1, classroom_id: Number(b.classroom_id), quiz_pub: 0, quiz_ended: 0, staff_lesson_id: 0, scheduled_date: '', created: stamp() });
  return { message: 'pass', quiz_id: id };
});
on(NODE_CLS, 'GET', '/get-server-time', () => ({ server_time: Date.now() }));
on(NODE_CLS, 'POST', '/quiz/end-all-quiz', ({ body: b }) => ended(S.quizzes.filter(q => q.staff_lesson_id && q.staff_lesson_id == b.lesson_id), 'pass'));
on(NODE_CLS, 'POST', '/quiz/end-day-quiz', ({ body: b }) => {
  stopRoom(`${b.lesson_id}_${b.classroom_id}_${b.chapter_id}`);
  return ended(S.quizzes.filter(q => q.quiz_pub && inChapter(q, b.classroom_id, b.chapter_id)), 'pass');
});
on(NODE_CLS, 'POST', '/quiz/check-quiz-status', ({ body: b }) => {
  const qs = S.quizzes.filter(q => inChapter(q, b.classroom_id, b.chapter_id) && subj(q.subject_sub_id).subject_id == b.subject_id), pub = qs.filter(q => q.quiz_pub);
  const q = pub[0] || qs[0];
  return { is_ended: pub.length > 0 && pub.every(q => q.quiz_ended), exists: qs.length > 0, ...(q && { quiz: pick(q, ['quiz_id', 'quiz_pub', 'quiz_ended']) }) };
});
// The online quiz's session flag, kept per lesson (the ids the request carries).
const sessionKey = b => [b.staff_lesson_id, b.classroom_id, b.chapter_id, b.staff_id].join('/');
on(NODE_CLS, 'POST', '/quiz/get-quiz-completion-status', ({ body }) => ({ success: true, data: [{ session_completed: S.completed.has(sessionKey(body)) ? 1 : 0 }] }));
on(NODE_CLS, 'POST', '/quiz/mark-quiz-completed', ({ body }) => { S.completed.add(sessionKey(body)); return { success: true, message: 'pass' }; });

on(QUIZ_CLS, 'POST', '/end-quiz', ({ body: b }) => { const q = findQuiz(b.id); return q ? ended([q], 'pass') : fail(404, 'No such quiz'); });
on(QUIZ_CLS, 'POST', '/update-quiz-time', ({ body: b }) => { const q = findQuiz(b.quiz_id); if (!q) return fail(404, 'No such quiz'); q.quiz_time = b.time; return { message: 'pass' }; });
on(QUIZ_CLS, 'POST', '/update-question-time', ({ body: b }) => {
  const q = findQuiz(b.quiz_id);
  if (!q || !/^\d\d:\d\d:\d\d$/.test(b.question_time)) return fail(q ? 400 : 404, q ? 'question_time must be HH:MM:SS' : 'No such quiz');
  q.question_time = b.question_time;
  return { message: 'pass' };
});
on(QUIZ_CLS, 'GET', '/get-quiz-results/:id', ({ params }) => {
  const q = findQuiz(params.id);
  if (!q) return fail(404, 'No such quiz');
  const students = answersOf(q).map(([sid, opt]) => { const s = stu(seed.students.find(x => x.student_id === sid));
    return { student_id: sid, student_name: s.student_name, student_image: s.student_photo, selected_option: opt, result: opt === q.correct ? 'Correct' : 'Incorrect' }; });
  return { message: 'pass', data: { students, correct: [q.options[q.correct]], question: pick(quizData(q), QF.slice(0, 13)) }, statusCode: 200, timestamp: stamp() };
});
// Students answer on their own devices: this is where their answers arrive.
on(QUIZ, 'POST', '/stub/answer', ({ body: b }) => {
  const q = findQuiz(b.quiz_id), s = q && studentsOf(q.classroom_id).find(s => s.student_id == b.student_id), i = Number(b.option_index);
  if (!s) return fail(404, 'No such quiz, or the student is not in its classroom');
  if (!q.quiz_pub || q.quiz_ended) return fail(409, 'Quiz is not open');
  if (!(i >= 0 && i < q.options.length)) return fail(400, 'No such option');
  if (!S.answers.has(q.quiz_id)) S.answers.set(q.quiz_id, new Map());
  S.answers.get(q.quiz_id).set(s.student_id, i);
  return { message: 'pass' };
});

// ── the pop quiz room "<staffLessonId>_<classroomId>_<chapterIdOrDay>": each question, its results trigger, then the end ──
const rooms = new Map();
const room = id => rooms.get(id) || rooms.set(id, { id, sse: new Set() }).get(id);
const roomQuizzes = id => { const [, cls, ch] = id.split('_'); return S.quizzes.filter(q => q.quiz_pub && !q.quiz_ended && inChapter(q, cls, ch)); };
function emit(r, payload) {
  r.last = payload;
  io.to(r.id).emit('quiz_update', payload);
  for (const res of r.sse) res.write(`data: ${JSON.stringify(payload)}\n\n`);
  if (payload.event) { r.sse.forEach(res => res.end()); r.sse.clear(); }
}
const update = (q, n, time) => { const e = entry(q); Object.assign(e.quiz, { total_questions: n, timestamp: stamp() }, time && { question_time: time }); return e; };
function run(r) {
  const qs = roomQuizzes(r.id);
  r.armed = false;
  r.steps = qs.flatMap(q => [() => [update(q, qs.length), secs(q.question_time)], () => [update(q, qs.length, '00:00:00'), secs(q.question_time)]]);
  r.steps.push(() => [(ended(qs), { event: 'quiz_ended' }), 0]);
  next(r);
}
function next(r) {
  clearTimeout(r.timer);
  const step = r.steps.shift(), [payload, wait] = step();
  emit(r, payload);
  if (r.steps.length) r.timer = setTimeout(next, wait * 1000, r);
}
// Back to the seed (any host), so one run's changes don't reach the next.
on(HOSTS, 'POST', '/stub/reset', () => { rooms.forEach(r => stopRoom(r.id)); rooms.clear(); S = fresh(); return { message: 'pass' }; });
function stopRoom(id) { const r = rooms.get(id); if (r) { clearTimeout(r.timer); r.steps = []; r.armed = false; } }
// The quiz server starts a room's run (at once if a socket or SSE client waits, else when the first socket joins) and may skip a wait.
on(QUIZ, 'POST', '/stub/rooms/:room/start', ({ params }) => {
  const r = room(params.room), n = roomQuizzes(r.id).length;
  if (!n) return fail(404, 'No open published quiz for this room');
  r.armed = true;
  if (io.sockets.adapter.rooms.get(r.id)?.size || r.sse.size) run(r);
  return { room: r.id, questions: n };
});
on(QUIZ, 'POST', '/stub/rooms/:room/next', ({ params }) => {
  const r = rooms.get(params.room);
  if (!r || !r.steps || !r.steps.length) return fail(409, 'No quiz running in this room');
  next(r);
  return { room: r.id, steps_left: r.steps.length };
});
on([QUIZ, QUIZ_CLS], 'GET', '/get-latest-quiz-sse-day/:sl/:cls/:ch', ({ params: p, req, res }) => {
  const r = room(`${p.sl}_${p.cls}_${p.ch}`);
  if (!/event-stream/.test(req.headers.accept || '')) return r.last && r.last.quiz ? r.last : fail(404, 'No quiz in this room yet');
  res.writeHead(200, { 'content-type': 'text/event-stream', 'cache-control': 'no-cache' }).flushHeaders();
  if (r.last) res.write(`data: ${JSON.stringify(r.last)}\n\n`);
  r.sse.add(res);
  res.on('close', () => r.sse.delete(res));
});

// ── the server ──
const send = (res, code, body) => res.writeHead(code, { 'content-type': 'application/json' }).end(JSON.stringify(body));
const server = https.createServer({ key: fs.readFileSync(path.join(__dirname, 'run/key.pem')), cert: fs.readFileSync(path.join(__dirname, 'run/cert.pem')) }, (req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c)).on('end', async () => {
    const host = (req.headers.host || '').replace(/:\d+$/, ''), url = new URL(req.url, 'https://' + host), raw = Buffer.concat(chunks);
    const type = req.headers['content-type'] || '', text = raw.toString();
    const route = routes.find(r => r.hosts.includes(host) && r.method === req.method && r.re.test(url.pathname));
    if (!route) return send(res, 404, { message: `No route for ${req.method} ${host}${url.pathname}`, statusCode: 404 });
    if (route.auth && !claims(req)) return send(res, 401, { message: 'Missing or invalid token', statusCode: 401 });
    try {
      const body = type.includes('json') && text ? JSON.parse(text) : type.includes('urlencoded') ? Object.fromEntries(new URLSearchParams(text)) : {};
      const out = await route.fn({ body, raw, req, res, query: Object.fromEntries(url.searchParams), params: url.pathname.match(route.re).groups || {} });
      if (out !== undefined) out instanceof R ? send(res, out.code, out.body) : send(res, 200, out);
    } catch (e) {
      send(res, 400, { message: e.message, statusCode: 400 });
    }
  });
});
const io = new (require('socket.io').Server)(server);
io.on('connection', s => s.on('join-room', id => { s.join(String(id)); if (room(String(id)).armed) run(room(String(id))); }));
// Started by the build (start.sh --with-parent), it goes when the build's JVM goes, whatever the tests' outcome.
const parent = Number(process.env.STANDIN_PARENT);
if (parent) setInterval(() => { try { process.kill(parent, 0); } catch { process.exit(0); } }, 1000);
const ADDR = process.env.STUB_ADDR || '127.0.0.1'; // another loopback address lets several checkouts run their own
server.listen(443, ADDR, () => console.log('listening on ' + ADDR + ':443 for ' + HOSTS.join(' ')));
